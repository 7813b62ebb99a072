/*
 * Builds one policy jar straight through PolicyArtifactBuilder and reads it back with JarFile. The
 * test checks the key, the file name, the template entry, the descriptor fields and the
 * Maven-layout dependency entry.
 */
package com.garletia.anypoint.tests.infrastructure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.maven.model.Dependency;
import org.junit.Test;

public class PolicyArtifactBuilderTestCase {

  @Test
  public void buildsAPolicyJarHoldingTheTemplateTheDescriptorAndTheDependencies() throws Exception {
    // This dependency is resolved from the local Maven repository during the build, so junit
    // 4.13.2 must be resolvable there.
    Dependency junit = new Dependency();
    junit.setGroupId("junit");
    junit.setArtifactId("junit");
    junit.setVersion("4.13.2");

    PolicyJar policyJar = new PolicyArtifactBuilder().build("org.acme.policies", "rate-limit", "1.0.0", "4.1.0",
                                                            "policy/template.xml", emptyList(), emptyList(),
                                                            singletonList(junit), null);

    assertThat(policyJar.key(), is(new PolicyTemplateKey("org.acme.policies", "rate-limit", "1.0.0")));
    // The file name is asset-version-mule-policy.jar, and the group does not appear in it.
    assertThat(policyJar.getJarFile().getName(), is("rate-limit-1.0.0-mule-policy.jar"));
    try (JarFile jar = new JarFile(policyJar.getJarFile())) {
      // The template from the classpath path policy/template.xml is stored at the jar root as
      // template.xml.
      assertThat(IOUtils.toString(jar.getInputStream(jar.getEntry("template.xml")), UTF_8),
                 is(IOUtils.resourceToString("/policy/template.xml", UTF_8)));
      ObjectMapper mapper = new ObjectMapper();
      JsonNode descriptor = mapper.readTree(jar.getInputStream(jar.getEntry("META-INF/mule-artifact/mule-artifact.json")));
      // Three descriptor fields are joined so that one assertion shows them all on failure.
      assertThat(descriptor.get("name").asText() + " " + descriptor.get("minMuleVersion").asText() + " "
                 + descriptor.get("requiredProduct").asText(), is("rate-limit 4.1.0 MULE_EE"));
      // Comparing parsed JsonNode trees ignores key order and whitespace, so only the structure
      // and the values matter.
      assertThat(descriptor.get("bundleDescriptorLoader"),
                 is(mapper.readTree("{\"id\": \"mule\", \"attributes\": {\"groupId\": \"org.acme.policies\", "
                                    + "\"artifactId\": \"rate-limit\", \"version\": \"1.0.0\", \"classifier\": \"mule-policy\", "
                                    + "\"type\": \"jar\"}}")));
      assertThat(descriptor.get("classLoaderModelLoaderDescriptor"), is(mapper.readTree("{\"id\": \"mule\", \"attributes\": {}}")));
      // The dependency sits under repository/ in group/artifact/version layout, with the resolved
      // file's own name.
      assertThat(jar.getEntry("repository/junit/junit/4.13.2/junit-4.13.2.jar"), notNullValue());
    }
  }
}
