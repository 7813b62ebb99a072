/*
 * Builds the installation in offline mode, deploys the application, and checks that no metrics
 * reach the fake platform within five push periods.
 */
package com.garletia.anypoint.test.metrics.connection;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class OfflineMetricsTestCase extends OnConnectionMetricsTestCase
{

    @Override
    protected FakeGatewayInstallation installation()
    {
        // Differs from the other connection cases only by the offline() call, so that call is what
        // the test exercises.
        installation = FakeGatewayInstallation.builder()
                .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY, "client/policy-deployment-policy.xml"))
                .gateKeeperDisabled()
                .analyticsEnabled()
                .offline()
                .build();
        return installation;
    }

    @Test
    public void noMetrics() throws InterruptedException
    {
        initApp();
        // PUSH_FREQ is in seconds: waits five push periods.
        Thread.sleep(PUSH_FREQ * 5 * 1000L);
        MatcherAssert.assertThat(eventsRetriever.hasEvents(), Matchers.is(false));
    }
}
