/*
 * Tests for PolicyMapper, which reads a policy definition directory and mule-artifact.json and
 * writes the files of a policy implementation. Each test writes its input files into a fresh
 * temporary folder. It then checks the parsed fields, the written text, or the exact message of
 * the MojoExecutionException raised for a bad definition directory.
 */
package com.garletia.anypoint.model.serde;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertThrows;

import com.garletia.anypoint.model.policy.definition.Definition;
import com.garletia.anypoint.model.policy.exchange.Dependency;
import com.garletia.anypoint.model.policy.exchange.Exchange;
import com.garletia.anypoint.model.policy.implementation.Implementation;
import com.garletia.anypoint.model.policy.implementation.ImplementationMetadata;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolicyMapperTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PolicyMapper mapper = new PolicyMapper();

    /**
     * Writes into the temporary root, creating parent folders; writing the same name again
     * replaces the earlier content.
     */
    private File write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileUtils.writeStringToFile(file, content, UTF_8);
        return file;
    }

    /**
     * Returns the message of the MojoExecutionException that parsing must throw, and fails the
     * test if none is thrown.
     */
    private String messageOf(File directory) {
        return assertThrows(MojoExecutionException.class, () -> mapper.parseDefinitionFiles(directory)).getMessage();
    }

    @Test
    public void parsesDefinitionFilesIgnoringUnknownKeys() throws Exception {
        // Keys unknown to the model, both at the top level and inside a dependency, must be
        // skipped, not rejected.
        write("exchange.json", "{\"main\": \"gcl.yaml\", \"assetId\": \"rate-limit\", \"unknown\": 1,"
            + " \"dependencies\": [{\"groupId\": \"g\", \"assetId\": \"a\", \"version\": \"1.0.0\", \"extra\": true}]}");
        write("gcl.yaml", "apiVersion: v1\nkind: Extension\n");
        // The header line is a YAML comment and must not break parsing.
        write("metadata.yaml", "#%Policy Definition 0.1\nname: Rate limit\n");

        Definition definition = mapper.parseDefinitionFiles(folder.getRoot());

        assertThat(definition.exchange.assetId, is("rate-limit"));
        assertThat(definition.exchange.dependencies.get(0).version, is("1.0.0"));
    }

    @Test
    public void parsesMuleArtifact() throws Exception {
        // An extra nested object must not stop minMuleVersion from being read.
        write("mule-artifact.json", "{\"minMuleVersion\": \"4.1.1\", \"classLoaderModelLoaderDescriptor\": {}}");
        assertThat(mapper.parseMuleArtifact(folder.getRoot()).minMuleVersion, is("4.1.1"));
    }

    @Test
    public void writesImplementationFilesWithHeaderFirstAndNullsLeftOut() throws Exception {
        // The output folders do not exist yet, so writing must create them.
        File output = new File(folder.getRoot(), "out/implementation");
        Exchange exchange = new Exchange("template.xml", "g", "rate-limit", "1.0.0", null,
                                         asList(new Dependency("g", "a", "2.0.0")));
        mapper.writeImplementationFiles(output, new Implementation(exchange,
            new ImplementationMetadata("Rate limit", "mule4", null, asList("1.8", "17"))));

        String json = FileUtils.readFileToString(new File(output, "exchange.json"), UTF_8);
        String yaml = FileUtils.readFileToString(new File(output, "metadata.yaml"), UTF_8);
        // The JSON is pretty printed with spaces around the colon, and the dependency's assetId is
        // written.
        assertThat(json, containsString("\"assetId\" : \"a\""));
        // Null values must be left out: no name key may appear in the JSON, and no
        // minRuntimeVersion in the YAML.
        assertThat(json, not(containsString("name")));
        // The Policy Implementation header must be the first line, with the name written quoted
        // after it.
        assertThat(yaml.startsWith("#%Policy Implementation 1.0\nname: \"Rate limit\"\n"), is(true));
        assertThat(yaml, not(containsString("minRuntimeVersion")));
    }

    @Test
    public void definitionErrors() throws Exception {
        File missing = new File(folder.getRoot(), "missing");
        assertThat(messageOf(missing), is("Definition directory does not exist. Directory: " + missing.getAbsolutePath()));

        // Truncated JSON is reported by file name, not by the parser's error.
        write("exchange.json", "{\"main\": ");
        assertThat(messageOf(folder.getRoot()), is("File exchange.json could not be parsed."));

        // An empty object parses, so the next failure is the missing gcl.yaml, reported with the
        // directory's absolute path.
        write("exchange.json", "{}");
        assertThat(messageOf(folder.getRoot()), is("File gcl.yaml missing from directory " + folder.getRoot().getAbsolutePath() + "."));
    }
}
