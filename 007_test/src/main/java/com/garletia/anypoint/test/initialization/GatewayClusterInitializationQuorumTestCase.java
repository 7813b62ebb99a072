/*
 * Starts a two-node gateway cluster with a quorum size of 2, with every node running the same
 * single-API application and one policy template. The test then polls until both nodes answer 200
 * on /api/main. The fake API server and the system properties are class rules, while the cluster
 * is a per-test rule built with a ClusterDynamicPort that gives each node its own port.
 */
package com.garletia.anypoint.test.initialization;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;

public class GatewayClusterInitializationQuorumTestCase extends AbstractGatewayInitializationTestCase {

  @Override
  public int getTestTimeoutSecs() {
    // The 120-second limit leaves room for both cluster nodes to start and reach quorum before the
    // probe's own wait.
    return 120;
  }

  @ClassRule
  public static SystemProperty platformDefaultUri =
      new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
  @ClassRule
  public static SystemProperty policiesFreq = new SystemProperty("anypoint.platform.poll_policies_freq", "5");
  /**
   * A quorum of 2 equals the two nodes the test reads, so the cluster needs both of them.
   */
  @ClassRule
  public static SystemProperty quorum = new SystemProperty("mule.cluster.quorumsize", "2");

  /**
   * It is not a rule itself: the cluster builder receives it, and port(node) later maps each node
   * to the port it listens on.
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
  public void startsProperlyWithQuorum() {
    FakeGatewayServer node1 = cluster.getNode(0);
    FakeGatewayServer node2 = cluster.getNode(1);
    final HttpRequest request1 = request(dynamicPort.port(node1), "/api/main");
    final HttpRequest request2 = request(dynamicPort.port(node2), "/api/main");
    // PollingProber retries every 1000 ms for up to 20000 ms, and both nodes must return 200
    // within the same attempt.
    new PollingProber(20000, 1000).check(new DescriptiveProbe(() -> {
      final HttpResponse response1 = request1.get();
      assertThat(response1.statusCode(), is(200));

      final HttpResponse response2 = request2.get();
      assertThat(response2.statusCode(), is(200));
    }));
  }

}
