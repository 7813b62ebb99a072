/*
 * Runs a two-node gateway cluster and checks how its pollers are split between nodes. Node 0 is
 * expected to act as primary with the apis, keep-alive and clients pollers, while node 1 runs only
 * the clients poller. Once node 0 stops, node 1 must start all three, even when the fake platform
 * login fails during the switch. Contracts for a fake client must also reach both nodes once each
 * node tracks the API. Each test gets its own cluster through the instance @Rule, but the fake API
 * model is reached through the static FakeApiModel.fakeModel().
 */
package com.garletia.anypoint.test.initialization;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.NOT_FOUND;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleException;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;

public class GatewayClusterInitializationTestCase extends AbstractGatewayInitializationTestCase {

  /**
   * These credentials are set on the fake client, and CLIENT_ID is the id each node must later
   * validate.
   */
  private static final String CLIENT_ID = "clientId";
  private static final String CLIENT_SECRET = "clientSecret";

  @Override
  public int getTestTimeoutSecs() {
    return 120;
  }

  @ClassRule
  public static SystemProperty platformDefaultUri =
      new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
  @ClassRule
  public static SystemProperty clientsFreq = new SystemProperty("anypoint.platform.poll_clients_freq", "2");
  @ClassRule
  public static SystemProperty initRetryFreq = new SystemProperty("anypoint.platform.initialization_retry_freq", "3");

  /**
   * Passed to the cluster builder so each node gets its own "port".
   */
  private static ClusterDynamicPort dynamicPort = new ClusterDynamicPort("port");

  @ClassRule
  public static FakeApiServerRule apiServer = FakeApiServerRule.builder(apiPort.getNumber()).withApis(API_KEY).build();
  private static Artifact application = buildTestApplication("app", "poller/mule-config-single-api.xml");

  @Rule
  public FakeGatewayClusterInstallation cluster = FakeGatewayClusterInstallation.builder().withApplications(application)
      .withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY,
                                                   "client/policy-template.xml"))
      .withDynamicPort(dynamicPort).build();

  @Test
  public void switchingPrimaryStartsAllPollersInSecondary() throws MuleException {
    FakeGatewayServer primary = cluster.getNode(0);
    // Node 0 is the primary at start, so all three poller schedulers exist on it.
    assertThat(primary.getApisPollersManagerScheduler(), not(nullValue()));
    assertThat(primary.getKeepAlivePollersManagerScheduler(), not(nullValue()));
    assertThat(primary.getClientsPollersManagerScheduler(), not(nullValue()));

    FakeGatewayServer secondary = cluster.getNode(1);
    // On the secondary, only the clients scheduler is created before failover, while the apis and
    // keep-alive schedulers stay null.
    assertThat(secondary.getApisPollersManagerScheduler(), nullValue());
    assertThat(secondary.getKeepAlivePollersManagerScheduler(), nullValue());
    assertThat(secondary.getClientsPollersManagerScheduler(), not(nullValue()));

    // Stopping the primary moves that role to node 1, which must then create the two schedulers it
    // was missing.
    cluster.getNode(0).stop();

    // Retries every 500 ms for up to 5000 ms until the secondary has all three schedulers.
    new PollingProber(5000, 500).check(new DescriptiveProbe(() -> {
      assertThat(secondary.getApisPollersManagerScheduler(), not(nullValue()));
      assertThat(secondary.getKeepAlivePollersManagerScheduler(), not(nullValue()));
      assertThat(secondary.getClientsPollersManagerScheduler(), not(nullValue()));
    }));

  }

  @Test
  public void switchingPrimaryDuringClientNotConnectedEventuallyStartsAllPollers() throws MuleException {
    // The fake platform answers logins with 404 while the primary stops, so the secondary takes
    // over while it cannot log in.
    FakeApiModel.fakeModel().setPlatformLoginStatus(NOT_FOUND.getStatusCode());

    cluster.getNode(0).stop();

    // Logins succeed again from here on, so the secondary's later attempts can finish and start
    // its pollers.
    FakeApiModel.fakeModel().setPlatformLoginStatus(OK.getStatusCode());

    new PollingProber(5000, 500).check(new DescriptiveProbe(() -> {
      // The node is looked up again on each attempt, inside the probe.
      FakeGatewayServer secondary = cluster.getNode(1);
      assertThat(secondary.getApisPollersManagerScheduler(), not(nullValue()));
      assertThat(secondary.getKeepAlivePollersManagerScheduler(), not(nullValue()));
      assertThat(secondary.getClientsPollersManagerScheduler(), not(nullValue()));
    }));
  }

  @Test
  public void contractsAreEventuallyFetchedInBothNodes() throws UnknownAPIException {
    final FakeApiClient client = FakeApiClient.builder().withId(CLIENT_ID).withSecret(CLIENT_SECRET).build();
    FakeApiModel.fakeModel().setClients(API_KEY, client);

    // Each node tracks API_KEY on its own, with an empty string as the second argument, so
    // contracts are fetched on both nodes.
    cluster.getNode(0).getContractService().track(API_KEY, "");
    cluster.getNode(1).getContractService().track(API_KEY, "");

    // Both nodes must validate CLIENT_ID in the same attempt, polled every 1000 ms for up to 10000
    // ms.
    new PollingProber(10000, 1000).check(new DescriptiveProbe(() -> {
      try {
        assertThat(cluster.getNode(0).getContractService().contracts(API_KEY)
            .validate(CLIENT_ID),
                   notNullValue());
        assertThat(cluster.getNode(1).getContractService().contracts(API_KEY)
            .validate(CLIENT_ID),
                   notNullValue());
      } catch (ForbiddenClientException | UnknownAPIException e) {
        // Rethrown as AssertionError because the probe's lambda cannot throw these checked
        // exceptions.
        throw new AssertionError(e);
      }

    }));
  }
}
