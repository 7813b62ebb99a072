/*
 * Reads a policy definition (exchange.json, gcl.yaml, metadata.yaml) or a mule-artifact.json into
 * model objects, and writes an implementation's exchange.json and metadata.yaml. Every read goes
 * through readFile, which checks that the file exists and turns parse errors into
 * MojoExecutionException. writeImplementationFiles creates the directory, then writes
 * exchange.json, then metadata.yaml, and stops at the first failure, so exchange.json can remain
 * after a failed metadata write.
 */
package com.garletia.anypoint.model.serde;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.garletia.anypoint.model.policy.definition.DefMetadata;
import com.garletia.anypoint.model.policy.definition.Definition;
import com.garletia.anypoint.model.policy.definition.DefinitionGcl;
import com.garletia.anypoint.model.policy.exchange.Exchange;
import com.garletia.anypoint.model.policy.implementation.Implementation;
import com.garletia.anypoint.model.policy.implementation.ImplementationMetadata;
import com.garletia.anypoint.model.policy.implementation.MuleArtifact;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;

public class PolicyMapper {

    private static final String EXCHANGE_JSON = "exchange.json";
    private static final String GCL_YAML = "gcl.yaml";
    private static final String METADATA_YAML = "metadata.yaml";
    private static final String MULE_ARTIFACT = "mule-artifact.json";

    /**
     * Written ahead of the YAML body; the trailing newline puts the body on its own line.
     */
    private static final String METADATA_YAML_HEADER = "#%Policy Implementation 1.0\n";


    /**
     * Pretty-prints, omits nulls, and ignores unknown JSON keys on read, so extra properties in
     * exchange.json do not fail parsing.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);


    /**
     * The '---' start marker is disabled so the header is followed directly by the body; ignoring
     * unknown keys lets the field-less definition types accept any content.
     */
    private final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * The three files are read in order, and the first one that is missing or unparseable aborts
     * the call with its name in the message.
     */
    public Definition parseDefinitionFiles(File definitionDirectory) throws MojoExecutionException {
        if (!definitionDirectory.exists()) {
            throw new MojoExecutionException("Definition directory does not exist. Directory: " + definitionDirectory.getAbsolutePath());
        }

        Exchange exchange = readFile(definitionDirectory, EXCHANGE_JSON, jsonMapper, Exchange.class);
        DefinitionGcl gcl = readFile(definitionDirectory, GCL_YAML, yamlMapper, DefinitionGcl.class);
        DefMetadata metadata = readFile(definitionDirectory, METADATA_YAML, yamlMapper, DefMetadata.class);
        return new Definition(exchange, gcl, metadata);
    }

    /**
     * location is the directory that holds mule-artifact.json, not the file itself.
     */
    public MuleArtifact parseMuleArtifact(File location) throws MojoExecutionException {
        return readFile(location, MULE_ARTIFACT, jsonMapper, MuleArtifact.class);
    }

    public void writeImplementationFiles(File outputDirectory, Implementation impl) throws MojoExecutionException {
        setupOutputDirectory(outputDirectory);
        writeExchange(outputDirectory, impl.getExchange());
        writeMetadata(outputDirectory, impl.getMetadata());

    }

    /**
     * A missing file and a parse failure both raise MojoExecutionException; the parse failure
     * keeps the IOException as its cause.
     */
    private <E> E readFile(File directory, String name, ObjectMapper mapper, Class<E> clazz) throws MojoExecutionException {
        File file = new File(directory, name);
        if (!file.exists()) {
            throw new MojoExecutionException(String.format("File %s missing from directory %s.", name, directory.getAbsolutePath()));
        }
        try {
            return mapper.readValue(file, clazz);
        } catch (IOException e) {
            throw new MojoExecutionException(String.format("File %s could not be parsed.", name), e);
        }
    }


    /**
     * Replaces any existing exchange.json with indented output that has no null fields.
     */
    private void writeExchange(File outputDirectory, Exchange exchange) throws MojoExecutionException {
        File file = new File(outputDirectory, EXCHANGE_JSON);
        try {
            jsonMapper.writeValue(file, exchange);
        } catch (IOException e) {
            throw new MojoExecutionException(String.format("File %s could not be written.", EXCHANGE_JSON), e);
        }
    }

    /**
     * The header goes through the same writer before Jackson appends the YAML, so the file begins
     * with it.
     */
    private void writeMetadata(File outputDirectory, ImplementationMetadata metadata) throws MojoExecutionException {
        try {
            FileWriter writer = new FileWriter(new File(outputDirectory, METADATA_YAML));
            writer.write(METADATA_YAML_HEADER);
            yamlMapper.writeValue(writer, metadata);
            writer.close();
        } catch (IOException e) {
            throw new MojoExecutionException(String.format("File %s could not be written.", METADATA_YAML), e);
        }
    }


    /**
     * An existing path is accepted as is; if mkdirs fails, nothing is written.
     */
    private void setupOutputDirectory(File outputDirectory) throws MojoExecutionException {
        if (!outputDirectory.exists()) {
            if (!outputDirectory.mkdirs()) {
                throw new MojoExecutionException("Error creating output directory: " + outputDirectory.getAbsolutePath());
            }
        }
    }


}
