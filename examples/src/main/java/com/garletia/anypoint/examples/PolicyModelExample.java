/*
 * Writes a policy definition folder into a temporary directory, containing exchange.json with two
 * dependencies, gcl.yaml, metadata.yaml and mule-artifact.json. PolicyMapper then parses it twice:
 * parseDefinitionFiles into a Definition, and parseMuleArtifact into a MuleArtifact. An
 * Implementation built from the definition's exchange data and an ImplementationMetadata is
 * written into an implementation subfolder, and two of the written files are printed.
 */
package com.garletia.anypoint.examples;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garletia.anypoint.model.policy.definition.Definition;
import com.garletia.anypoint.model.policy.implementation.Implementation;
import com.garletia.anypoint.model.policy.implementation.ImplementationMetadata;
import com.garletia.anypoint.model.policy.implementation.MuleArtifact;
import com.garletia.anypoint.model.serde.PolicyMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Reads a policy definition folder and a mule-artifact.json written to a temporary folder, then writes the
 * implementation files and prints them.
 */
public class PolicyModelExample {

  public static void main(String[] args) throws Exception {
    Path definitionDir = Files.createTempDirectory("policy-definition");
    // "main" names gcl.yaml, the file written next. The dependency list has two entries, and the
    // printed count comes from parsing it.
    Files.write(definitionDir.resolve("exchange.json"), ("{\"main\": \"gcl.yaml\", \"groupId\": \"org.example\","
        + " \"assetId\": \"header-injection\", \"version\": \"1.0.0\", \"name\": \"Header injection\", \"dependencies\": ["
        + "{\"groupId\": \"org.example\", \"assetId\": \"common-policy\", \"version\": \"1.2.0\"},"
        + "{\"groupId\": \"org.example\", \"assetId\": \"header-schema\", \"version\": \"2.0.1\"}]}").getBytes(UTF_8));
    Files.write(definitionDir.resolve("gcl.yaml"), "apiVersion: v1\nkind: Extension\n".getBytes(UTF_8));
    // The first line of metadata.yaml is the header "#%Policy Definition 0.1".
    Files.write(definitionDir.resolve("metadata.yaml"), "#%Policy Definition 0.1\nname: Header injection\n".getBytes(UTF_8));
    Files.write(definitionDir.resolve("mule-artifact.json"), "{\"minMuleVersion\": \"4.1.1\"}".getBytes(UTF_8));

    PolicyMapper mapper = new PolicyMapper();
    Definition definition = mapper.parseDefinitionFiles(definitionDir.toFile());
    System.out.println("definition " + definition.exchange.assetId + " " + definition.exchange.version + " with "
        + definition.exchange.dependencies.size() + " dependencies");
    // The same folder is passed again, because mule-artifact.json is read by a separate call from
    // the definition files.
    MuleArtifact artifact = mapper.parseMuleArtifact(definitionDir.toFile());
    System.out.println("mule-artifact.json minMuleVersion " + artifact.minMuleVersion);

    Path implementationDir = definitionDir.resolve("implementation");
    // The metadata takes its name from the parsed exchange and minMuleVersion from the parsed
    // artifact ("4.1.1"). The remaining arguments are fixed here.
    mapper.writeImplementationFiles(implementationDir.toFile(), new Implementation(definition.exchange,
        new ImplementationMetadata(definition.exchange.name, "mule4", artifact.minMuleVersion, Arrays.asList("1.8", "17"))));
    // Only exchange.json and metadata.yaml are printed, read back as UTF-8.
    for (String name : new String[] {"exchange.json", "metadata.yaml"}) {
      System.out.println("--- " + implementationDir.resolve(name));
      System.out.println(new String(Files.readAllBytes(implementationDir.resolve(name)), UTF_8));
    }
  }

}
