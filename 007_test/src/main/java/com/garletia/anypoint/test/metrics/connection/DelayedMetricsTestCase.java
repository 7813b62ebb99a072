/*
 * Makes the fake platform login fail with 503, checks that no metrics reach it while login fails,
 * then switches login to 200 and expects events to arrive. The class rules set the initialization
 * retry property to 2 (ONE_SEC * 2) and the anypoint.platform.backoff property to false. Both are
 * in place before the instance rule chain builds the installation.
 */
package com.garletia.anypoint.test.metrics.connection;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;

public class DelayedMetricsTestCase extends OnConnectionMetricsTestCase
{

    @ClassRule
    public static SystemProperty initRetry = new SystemProperty("anypoint.platform.initialization_retry_freq", String.valueOf(ONE_SEC * 2));
    @ClassRule
    public static SystemProperty backoff = new SystemProperty("anypoint.platform.backoff", "false");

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

    @Override
    protected FakeApiServerRule apiServerRule()
    {
        super.apiServerRule();
        // Runs inside the base class rule-chain initializer, so the failing login status is set
        // before the installation starts and before initApp deploys.
        FakeApiModel.fakeModel().setPlatformLoginStatus(503);
        return apiServerRule;
    }

    @Test
    public void metricsEventuallyForwarded() throws InterruptedException
    {
        initApp();
        // PUSH_FREQ is in seconds: waits five push periods.
        Thread.sleep(PUSH_FREQ * 5 * 1000L);
        Boolean isReceived = eventsRetriever.hasEvents();
        MatcherAssert.assertThat(isReceived, Matchers.is(false));
        FakeApiModel.fakeModel().setPlatformLoginStatus(200);
        // Waits twenty seconds after login recovers before polling, and the later wait then
        // requires exactly two decoded events.
        Thread.sleep(20000);

        eventsRetriever.waitForEvents(2);
    }
}
