/*
 * Runs the inherited API tracking cluster tests against a fake gateway cluster whose quorum size
 * is set to 2, deploying the single-API poller application and the client policy template with
 * client mode off and policy deployment disabled.
 */
package com.garletia.anypoint.test.track;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;

import org.junit.ClassRule;
import org.mule.tck.junit4.rule.SystemProperty;

public class ApiTrackingClusterQuorumTestCase extends ApiTrackingClusterBaseTestCase {

  /**
   * Sets the cluster quorum size system property to 2 for this class, the only difference from the
   * plain cluster case.
   */
  @ClassRule
  public static SystemProperty quorum = new SystemProperty("mule.cluster.quorumsize", "2");

  @ClassRule
  public static FakeGatewayClusterInstallation cluster = FakeGatewayClusterInstallation.builder().withApplications(
        ArtifactProvider.buildTestApplication("app", "poller/mule-config-single-api.xml"))
      .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY,
                                                                    "client/policy-template.xml"))
      .withDynamicPort(dynamicPort).withClientModeEnabled(false).disablePolicyDeployment()
      .build();

  /**
   * Hands the cluster built here to the inherited tests.
   */
  @Override
  protected FakeGatewayClusterInstallation getCluster() {
    return cluster;
  }
}
