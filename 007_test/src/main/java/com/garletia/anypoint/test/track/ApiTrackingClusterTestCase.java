/*
 * Runs the inherited API tracking cluster tests against a fake gateway cluster with the single-API
 * poller application and the client policy template, client mode off and policy deployment
 * disabled, using the default quorum size.
 */
package com.garletia.anypoint.test.track;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;

import org.junit.ClassRule;

public class ApiTrackingClusterTestCase extends ApiTrackingClusterBaseTestCase {

  /**
   * Built once per class on the inherited dynamicPort; getCluster returns it so the shared tests
   * run against this cluster.
   */
  @ClassRule
  public static FakeGatewayClusterInstallation cluster = FakeGatewayClusterInstallation.builder().withApplications(
        ArtifactProvider.buildTestApplication("app", "poller/mule-config-single-api.xml"))
      .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY,
                                                                    "client/policy-template.xml"))
      .withDynamicPort(dynamicPort).withClientModeEnabled(false).disablePolicyDeployment()
      .build();

  @Override
  protected FakeGatewayClusterInstallation getCluster() {
    return cluster;
  }
}
