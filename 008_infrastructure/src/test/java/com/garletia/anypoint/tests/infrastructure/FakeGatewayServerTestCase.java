/*
 * Checks how FakeGatewayServer lays out policy templates in its home. One template is built with a
 * yaml and one without, both are installed, and the test then compares the contents of
 * policies/policy-templates by name and by content.
 */
package com.garletia.anypoint.tests.infrastructure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptyList;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FakeGatewayServerTestCase {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void installsTemplateJarsAndTheirYamlUnderTheKeysNameInThePoliciesFolder() throws Exception {
    // The temporary folder is the server's home, so the policies folder is created under it.
    FakeGatewayServer server = new FakeGatewayServer(home.getRoot().getPath(), emptyList(), "cluster");
    // This overload also copies /policy/template.yaml beside the built jar.
    PolicyJar withYaml = ArtifactProvider.buildTestPolicyTemplate(new PolicyTemplateKey("org.acme", "rate-limit", "1.0.0"),
                                                                  "policy/template.xml", "/policy/template.yaml");
    PolicyJar withoutYaml = ArtifactProvider.buildTestPolicyTemplate(new PolicyTemplateKey("org.acme", "cors", "2.0.1"),
                                                                     "policy/template.xml");

    server.installPolicyTemplate(withYaml);
    server.installPolicyTemplate(withoutYaml);

    File templates = new File(home.getRoot(), "policies/policy-templates");
    // Sorting through a TreeSet makes the check independent of the order File.list returns; the
    // yaml is expected as asset-version.yaml, and cors has none.
    assertThat(new TreeSet<>(Arrays.asList(templates.list())).toString(),
               is("[cors-2.0.1-mule-policy.jar, rate-limit-1.0.0-mule-policy.jar, rate-limit-1.0.0.yaml]"));
    assertThat(FileUtils.readFileToString(new File(templates, "rate-limit-1.0.0.yaml"), UTF_8),
               is(IOUtils.resourceToString("/policy/template.yaml", UTF_8)));
    // The installed jar must be byte-for-byte the built one.
    assertThat(FileUtils.contentEquals(new File(templates, "cors-2.0.1-mule-policy.jar"), withoutYaml.getJarFile()), is(true));
  }
}
