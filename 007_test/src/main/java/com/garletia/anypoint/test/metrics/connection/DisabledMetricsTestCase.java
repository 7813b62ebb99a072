/*
 * Sets anypoint.platform.metrics_enabled to false for the whole class. It then deploys the
 * application and checks that, after five push periods, the fake platform has received no metrics
 * at all. The installation holds only the policy template; the application is deployed by initApp
 * inside the test.
 */
package com.garletia.anypoint.test.metrics.connection;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;

public class DisabledMetricsTestCase extends OnConnectionMetricsTestCase
{

    @ClassRule
    public static SystemProperty disabledMetrics = new SystemProperty("anypoint.platform.metrics_enabled", "false");

    @Override
    protected FakeGatewayInstallation installation()
    {
        installation = FakeGatewayInstallation.builder()
                .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY, "client/policy-deployment-policy.xml"))
                .gateKeeperDisabled()
                .analyticsEnabled()
                .build();
        return installation;
    }

    @Test
    public void noMetrics() throws InterruptedException
    {
        initApp();
        // PUSH_FREQ is in seconds: after five push periods the queue must still be empty.
        Thread.sleep(PUSH_FREQ * 5 * 1000L);
        // hasEvents reads the raw queue, so any pushed payload at all, even one that fails to
        // decode, fails this check.
        MatcherAssert.assertThat(eventsRetriever.hasEvents(), Matchers.is(false));
    }
}
