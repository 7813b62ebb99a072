/*
 * Deploys one single-API application into a fake gateway installation that talks to a fake
 * platform server, then checks the pushed metrics. It expects exactly one gateway information
 * event, one API deployed event and three gateway status events. The rule chain is built while the
 * field initializer runs, and Java evaluates its arguments left to right. So apiPort() assigns the
 * field before platformDefaultUri() and apiServerRule() read it, and installation() runs last.
 * setup confirms the API is tracked before the test starts polling for events.
 */
package com.garletia.anypoint.test.metrics;

import com.garletia.anypoint.test.ContractsTestFramework;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.metrics.event.ApiDeployed;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewayInformation;
import com.garletia.mule.runtime.gw.metrics.event.status.GatewayStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedList;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class StatusPeriodicallyPushedTestCase extends AbstractMuleTestCase
{
    private final static long API_SERVICE_POPULATION_API_ID_1 = 1L;

    private static final Artifact application = ArtifactProvider.buildTestApplication("app", "metrics/mule-config-single-api.xml");

    private final DynamicPort port = new DynamicPort("port");
    private final SystemProperty metricsPushFrequency = new SystemProperty("anypoint.platform.metrics_push_freq", "1");
    /**
     * Status frequency is twice the push frequency, so status events arrive less often than
     * pushes.
     */
    private final SystemProperty metricsStatusFrequency = new SystemProperty("anypoint.platform.metrics_status_freq", "2");
    private DynamicPort apiPort;
    private FakeGatewayInstallation installation;
    /**
     * Reordering so that platformDefaultUri() or apiServerRule() comes before apiPort() would make
     * them read a null apiPort and throw during construction.
     */
    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(port).around(apiPort()).around(metricsPushFrequency).around(metricsStatusFrequency).around(platformDefaultUri()).around(apiServerRule()).around(installation());
    private final EventsRetriever eventsRetriever = new EventsRetriever(FakeApiModel.fakeModel());

    @Before
    public void setup() throws URISyntaxException, IOException
    {
        // Precondition for the test: the fake server must already track API id 1 before any events
        // are awaited.
        installation.getServer().assertApiTracked(new ApiKey(API_SERVICE_POPULATION_API_ID_1));
    }

    @Test
    public void periodicStatusGeneratedThreeTimes()
    {
        // hasSize(5) in waitForEvents and containsInAnyOrder together demand exactly these five
        // types; a fourth status event would make six, so the wait would never succeed.
        LinkedList<Event> events = eventsRetriever.waitForEvents(5).get();
        Assert.assertThat(events, Matchers.containsInAnyOrder(Matchers.instanceOf(GatewayInformation.class), Matchers.instanceOf(ApiDeployed.class), Matchers.instanceOf(GatewayStatus.class), Matchers.instanceOf(GatewayStatus.class), Matchers.instanceOf(GatewayStatus.class)));
    }

    private FakeApiServerRule apiServerRule()
    {
        return FakeApiServerRule.builder(apiPort.getNumber()).build();
    }

    private SystemProperty platformDefaultUri()
    {
        // Points the gateway's platform base URI at the fake server on apiPort, under the /test
        // path.
        return new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    }

    private DynamicPort apiPort()
    {
        apiPort = new DynamicPort("apiPort");
        return apiPort;
    }

    private FakeGatewayInstallation installation()
    {
        new ContractsTestFramework().setup();

        // Unlike the connection tests, the application is part of the installation itself rather
        // than deployed later.
        installation = FakeGatewayInstallation.builder()
                .withApplications(application)
                .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY, "client/policy-deployment-policy.xml"))
                .gateKeeperDisabled()
                .analyticsEnabled()
                .build();

        return installation;
    }
}
