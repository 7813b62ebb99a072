/*
 * Serves two policy templates from four local HTTP servers, one jar and one YAML server per
 * template, and points the gateway at a fake platform API whose API 1 carries identity management
 * credentials. The test checks that the credentials reach only the policy whose template requires
 * them, both in live responses and in the definitions the policy store loads back, and again after
 * the credentials change. Class rules start the ports, system properties and servers. Then the
 * instance rules start the fake API server and, inside it, the gateway installation. setUp then
 * registers the templates and each server's response before every test.
 */
package com.garletia.anypoint.test.poller;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.http.impl.ApacheHttpRequest;
import com.garletia.anypoint.tests.http.impl.SimpleHttpServerResponse;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.CountProber;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeIdentityManagement;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplate;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tests.rules.HttpServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;

import java.io.File;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Tests that the platform polling mechanism works as expected.
 */
public class IdentityManagementPollingTestCase extends AbstractMuleTestCase {
  private static final String GROUP_ID = "groupId";
  private static final String IDM_ASSET_ID = "IdentityManagement";
  private static final String NO_IDM_ASSET_ID = "NoIdentityManagement";
  private static final String VERSION = "1.0.0";
  private static final FakePolicyTemplateKey IDM_TEMPLATE_KEY = new FakePolicyTemplateKey(GROUP_ID, IDM_ASSET_ID, VERSION);
  private static final FakePolicyTemplateKey NO_IDM_TEMPLATE_KEY = new FakePolicyTemplateKey(GROUP_ID, NO_IDM_ASSET_ID, VERSION);
  public static final String CLIENT_ID = "clientId";
  public static final String CLIENT_SECRET = "clientSecret";
  public static final String TOKEN_URL = "TokenUrl";
  public static final String NEW_CLIENT_ID = "newClientId";
  public static final String NEW_CLIENT_SECRET = "newClientSecret";
  public static final String NEW_TOKEN_URL = "newTokenUrl";

  private static DynamicPort apiPort = new DynamicPort("apiPort");
  private static DynamicPort port = new DynamicPort("port");
  /**
   * The platform base URI is built from apiPort, the same port the fake API server is built with,
   * so the gateway's platform calls reach that fake server under the /test path.
   */
  private static SystemProperty platformDefaultUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

  /**
   * Each template needs two download servers, one for its jar and one for its YAML. Each server
   * gets its own port property, so the URLs in idmTemplate and noIdmTemplate point at distinct
   * servers.
   */
  private static HttpServerRule idmJarHttpServerRule = new HttpServerRule("idmJarExternalServerPort");
  private static HttpServerRule idmYamlHttpServerRule = new HttpServerRule("idmYamlExternalServerPort");
  private static HttpServerRule noIdmJarHttpServerRule = new HttpServerRule("noIdmJarExternalServerPort");
  private static HttpServerRule noIdmYamlHttpServerRule = new HttpServerRule("noIdmYamlExternalServerPort");

  /**
   * A short poll frequency lets the later change of identity management be picked up while
   * validatePoliciesApplied is still probing.
   */
  private static SystemProperty pollingFreq = new SystemProperty("anypoint.platform.poll_policies_freq", "2");

  private static Artifact application = ArtifactProvider.buildTestApplication("app", "client/policy-polling-mule-config.xml");

  /**
   * RuleChain starts outer rules first and stops them last. The ports and system properties
   * therefore exist before the HTTP servers start, and everything is up before the instance rules
   * run.
   */
  @ClassRule
  public static RuleChain staticChain = RuleChain.outerRule(apiPort)
    .around(port)
    .around(pollingFreq)
    .around(platformDefaultUri)
    .around(idmJarHttpServerRule)
    .around(idmYamlHttpServerRule)
    .around(noIdmJarHttpServerRule)
    .around(noIdmYamlHttpServerRule);

  /**
   * The fake API server holds the API registered under API_KEY; setUp later reads it as API 1 from
   * the shared fake model.
   */
  private final FakeApiServerRule apiServerRule = FakeApiServerRule.builder(apiPort.getNumber())
    .withApis(PolicyTestValuesConstants.API_KEY)
    .build();
  /**
   * The installation deploys the test application with the gatekeeper disabled. Its state is
   * therefore not affected by gatekeeper blocking while policies are pending.
   */
  private final FakeGatewayInstallation installation = FakeGatewayInstallation.builder()
    .withApplications(application)
    .gateKeeperDisabled()
    .build();

  /**
   * The fake API server is the outer rule, so it is listening before the installation starts and
   * begins polling.
   */
  @Rule
  public RuleChain chain = RuleChain.outerRule(apiServerRule)
    .around(installation);

  private final HttpRequest request = ApacheHttpRequest.request(port.getNumber(), "/request");
  /**
   * The store is created with an EncryptedPropertiesSerializer, and validateStoredDefinitions
   * reads its loaded definitions to check the persisted configuration values.
   */
  private final PolicyStore policyStore = new DefaultPolicyStore(new EncryptedPropertiesSerializer());

  private FakeApi api;

  @Before
  public void setUp() {
    // The template URLs embed the server ports, which exist only because the class rules already
    // started the servers.
    FakeApiModel.fakeModel().addPolicyTemplates(idmTemplate(), noIdmTemplate());

    // Each jar response packages a template built from its own mule config. The YAML responses
    // come from classpath resources with a leading slash, as Class.getResource needs for an
    // absolute path.
    idmJarHttpServerRule.getHttpServer().setResponse(buildTemplateJarResponse(IDM_ASSET_ID, "poller/policy-identity-management.xml"));
    idmYamlHttpServerRule.getHttpServer().setResponse(buildTemplateYamlResponse("/poller/policy-identity-management.yaml"));
    noIdmJarHttpServerRule.getHttpServer().setResponse(buildTemplateJarResponse(NO_IDM_ASSET_ID, "poller/policy-no-identity-management.xml"));
    noIdmYamlHttpServerRule.getHttpServer().setResponse(buildTemplateYamlResponse("/poller/policy-no-identity-management.yaml"));

    api = FakeApiModel.fakeModel().getApi(1L);
  }

  @Test
  public void identityManagementIsOnlyInjectedInPoliciesRequiringIt() {
    // Policy 1 uses the template that needs identity management and policy 2 uses the one that
    // does not. Those ids become the "1" and "2" that validateStoredDefinitions looks up.
    api.setIdentityManagement(new FakeIdentityManagement(CLIENT_ID, CLIENT_SECRET, TOKEN_URL));
    api.setPolicies(new FakePolicy(1, IDM_TEMPLATE_KEY), new FakePolicy(2, NO_IDM_TEMPLATE_KEY));

    validatePoliciesApplied(TOKEN_URL);
    validateStoredDefinitions(TOKEN_URL, CLIENT_ID, CLIENT_SECRET);

    // Only the credentials change here, so the second pair of checks shows that an update is
    // re-injected into policy 1 and still left out of policy 2.
    api.setIdentityManagement(new FakeIdentityManagement(NEW_CLIENT_ID, NEW_CLIENT_SECRET, NEW_TOKEN_URL));

    validatePoliciesApplied(NEW_TOKEN_URL);
    validateStoredDefinitions(NEW_TOKEN_URL, NEW_CLIENT_ID, NEW_CLIENT_SECRET);
  }

  /**
   * Retries until one response carries both policies' output. The identity policy must echo the
   * current token URL, e.g. "IDENTITY-TokenUrl" first and "IDENTITY-newTokenUrl" after the update,
   * so a stale definition keeps the probe failing.
   */
  private void validatePoliciesApplied(String tokenUrl) {
    probe(() -> {
      final HttpResponse response = request.get();

      Assert.assertThat(response.statusCode(), Matchers.is(200));
      Assert.assertThat(response.asString(), CoreMatchers.containsString("NO-IDENTITY-OK"));
      Assert.assertThat(response.asString(), CoreMatchers.containsString("IDENTITY-" + tokenUrl));
    });
  }

  /**
   * Runs once without probing, so it depends on validatePoliciesApplied having already waited for
   * the poll to apply the definitions. findFirst().get() throws NoSuchElementException if policy
   * "1" or "2" was not stored.
   */
  private void validateStoredDefinitions(String tokenUrl, String clientId, String clientSecret) {
    final List<PolicyDefinition> policies = policyStore.load();
    PolicyDefinition idmPolicyDefinition = policies.stream().filter(policyDefinition -> policyDefinition.getId().equals("1")).findFirst().get();
    PolicyDefinition noIdmPolicyDefinition = policies.stream().filter(policyDefinition -> policyDefinition.getId().equals("2")).findFirst().get();

    Assert.assertThat(idmPolicyDefinition.getConfigurationData().getConfiguration().get("identityManagementTokenUrl"), Matchers.is(tokenUrl));
    Assert.assertThat(idmPolicyDefinition.getConfigurationData().getConfiguration().get("identityManagementClientId"), Matchers.is(clientId));
    Assert.assertThat(idmPolicyDefinition.getConfigurationData().getConfiguration().get("identityManagementClientSecret"), Matchers.is(clientSecret));


    // Map.get returns null for absent keys, so these assertions require that none of the three
    // identity management keys was added to policy 2's configuration.
    Assert.assertThat(noIdmPolicyDefinition.getConfigurationData().getConfiguration().get("identityManagementTokenUrl"), CoreMatchers.nullValue());
    Assert.assertThat(noIdmPolicyDefinition.getConfigurationData().getConfiguration().get("identityManagementClientId"), CoreMatchers.nullValue());
    Assert.assertThat(noIdmPolicyDefinition.getConfigurationData().getConfiguration().get("identityManagementClientSecret"), CoreMatchers.nullValue());
  }

  private FakePolicyTemplate idmTemplate() {
    return new FakePolicyTemplate(GROUP_ID,
      IDM_ASSET_ID,
      VERSION,
      "http://localhost:" + idmJarHttpServerRule.getHttpServer().getPort() + "/jar",
      "http://localhost:" + idmYamlHttpServerRule.getHttpServer().getPort() + "/yaml");
  }

  private FakePolicyTemplate noIdmTemplate() {
    return new FakePolicyTemplate(GROUP_ID,
      NO_IDM_ASSET_ID,
      VERSION,
      "http://localhost:" + noIdmJarHttpServerRule.getHttpServer().getPort() + "/jar",
      "http://localhost:" + noIdmYamlHttpServerRule.getHttpServer().getPort() + "/yaml");
  }

  /**
   * Builds a policy template artifact for the given asset id from the mule config resource. The
   * artifact's jar file is served as a zip attachment, the form a template download takes here.
   */
  private SimpleHttpServerResponse buildTemplateJarResponse(String assetId, String templateConfig) {
    final PolicyTemplateKey templateKey = new PolicyTemplateKey(GROUP_ID, assetId, VERSION);
    final Artifact policyTemplate = ArtifactProvider.buildTestPolicyTemplate(templateKey, templateConfig);

    return SimpleHttpServerResponse.builder()
      .body(policyTemplate.getJarFile())
      .addHeader("Content-Disposition", "attachment; filename=test.jar")
      .addHeader("Content-Type", "application/zip").build();
  }

  private SimpleHttpServerResponse buildTemplateYamlResponse(String resource) {
    // getResource returns null for a missing resource, which would make this line throw
    // NullPointerException during setUp.
    final File yamlFile = new File(IdentityManagementPollingTestCase.class.getResource(resource).getFile());

    return SimpleHttpServerResponse.builder()
      .body(yamlFile)
      .addHeader("Content-Disposition", "attachment; filename=test.jar")
      .addHeader("Content-Type", "application/zip").build();
  }

  /**
   * CountProber receives a count of 100 and the runnable's assertions, so checks that depend on
   * asynchronous polling can be repeated instead of failing on the first try.
   */
  private void probe(Runnable runnable) {
    CountProber.descriptiveCountProber(100, runnable);
  }
}
