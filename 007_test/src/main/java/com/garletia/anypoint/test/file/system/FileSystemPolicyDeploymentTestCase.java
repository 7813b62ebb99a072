/*
 * Deploys an application on a fake gateway installation whose API directory is the "two-policies"
 * resource folder and whose policy polling is switched off. The test then checks that the response
 * carries both policy payloads, that the fake platform marks the API active, that contracts for a
 * known client are fetched, and that the fake server never received a getApi call. Two RuleChains
 * run the setup: one starts the API port, the platform base URI and the fake API server, and the
 * other sets every gateway system property before the installation, which is innermost in its
 * chain.
 */
package com.garletia.anypoint.test.file.system;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tita.TestDependencies.contractsExtensionDependency;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.core.Is.is;

import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.infrastructure.CountProber;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import java.io.File;
import java.net.URISyntaxException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class FileSystemPolicyDeploymentTestCase extends AbstractMuleTestCase {

  /**
   * The directory path is resolved while the class loads, so a bad resource URI fails class
   * initialization with a RuntimeException.
   */
  private static SystemProperty apisLocation = new SystemProperty("anypoint.platform.apis_location",
                                                                  apiDirectoryPath("two-policies"));
  /**
   * With policy polling off, the final check can require exactly zero getApi calls on the fake
   * server.
   */
  private static SystemProperty pollPoliciesEnabled = new SystemProperty("anypoint.platform.poll_policies_enabled", "false");
  /**
   * The expected body "PayloadAnotherPayload" joins this value and policyPayload2 in that order.
   */
  private static SystemProperty policyPayload = new SystemProperty("policyPayload", "Payload");
  private static SystemProperty policyPayload2 = new SystemProperty("policyPayload2", "AnotherPayload");

  private static SystemProperty keepAliveFreq = new SystemProperty("anypoint.platform.api_keep_alive_freq", "2");
  private static SystemProperty clientsFreq = new SystemProperty("anypoint.platform.poll_clients_freq", "2");
  private static SystemProperty initRetryFreq = new SystemProperty("anypoint.platform.initialization_retry_freq", "3");
  private static DynamicPort port = new DynamicPort("port");

  /**
   * Built statically but started only as the innermost rule of chain, after all its system
   * properties are in place.
   */
  private static FakeGatewayInstallation installation = installation();
  private static DynamicPort apiPort = new DynamicPort("apiPort");
  /**
   * The same apiPort number feeds this base URI and the fake API server below, so the gateway's
   * platform calls reach that server.
   */
  private static SystemProperty platformUri =
      new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
  private static FakeApiServerRule fakeApiServerRule =
      FakeApiServerRule.builder(apiPort.getNumber()).withApis(API_KEY).build();

  @ClassRule
  public static RuleChain serverChain =
      RuleChain.outerRule(apiPort).around(platformUri).around(fakeApiServerRule);

  /**
   * Outer rules apply first, so the installation sees apisLocation, the poll frequencies, both
   * payload properties and the app port when it starts.
   */
  @ClassRule
  public static RuleChain chain =
      RuleChain.outerRule(apisLocation).around(pollPoliciesEnabled).around(clientsFreq).around(keepAliveFreq)
          .around(initRetryFreq)
          .around(policyPayload).around(policyPayload2).around(port).around(installation);

  @Test
  public void testPoliciesApplied() {
    // The client has to be in the fake model before deployment, so that contract polling can
    // return it.
    setupApi();
    installation.getServer()
        .deployApplications(buildTestApplication("app", "poller/mule-config-single-api.xml"));
    // All three checks run as one block, so a single attempt must see the response body, the
    // keep-alive and the contracts together before the prober accepts it.
    probe(() -> {
      final HttpResponse response = request(port, "/api/main").get();
      assertThat(response.asString(), is("PayloadAnotherPayload"));

      assertKeepAliveSent();
      assertContractsPolled();
    });

    // Checked once, after the probe has passed, so it covers every call made during the whole
    // wait.
    assertApisNotPolled();
  }

  private void setupApi() {
    // The id "cc_client" must match the id validated in assertContractsPolled.
    final FakeApiClient client = FakeApiClient.builder().withId("cc_client").withSecret("anypoint.platform.client_secret").build();
    FakeApiModel.fakeModel().setClients(API_KEY, client);
  }

  private void assertApisNotPolled() {
    assertThat(FakeApiServer.getCalls("getApi"), is(0));
  }

  private void assertKeepAliveSent() {
    // Passes only once a keep-alive has set the API's active flag in the fake model.
    assertThat(FakeApiModel.fakeModel().getApi(API_KEY.id()).isActive(), is(true));
  }

  private void assertContractsPolled() {
    try {
      // The installation's contract service validates the client "cc_client" for API_KEY, and a
      // non-null result means its contracts were polled.
      assertThat(installation.getServer().getContractService().contracts(API_KEY).validate("cc_client"),
                 notNullValue());
    } catch (ForbiddenClientException | UnknownAPIException e) {
      // The Runnable cannot throw checked exceptions, so a rejected or unknown client becomes an
      // assertion failure instead.
      throw new AssertionError(e);
    }
  }

  protected void probe(Runnable runnable) {
    CountProber.descriptiveCountProber(50, 200, runnable);
  }

  private static FakeGatewayInstallation installation() {
    // The two templates use different policy XML files, and only the second one declares the
    // contracts extension dependency.
    return FakeGatewayInstallation.builder()
        .withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY,
                                                     "client/policy-deployment-policy.xml"),
                             buildTestPolicyTemplate(POLICY_TEMPLATE_KEY_2,
                                                     "client/policy-deployment-with-contracts.xml",
                                                     contractsExtensionDependency()))
        .gateKeeperDisabled()
        .build();
  }

  private static String apiDirectoryPath(String name) {
    try {
      return new File(IOUtils.getResourceAsUrl("api-directory/" + name, FileSystemPolicyDeploymentTestCase.class).toURI())
          .getAbsolutePath();
    } catch (URISyntaxException e) {
      throw new RuntimeException();
    }
  }
}
