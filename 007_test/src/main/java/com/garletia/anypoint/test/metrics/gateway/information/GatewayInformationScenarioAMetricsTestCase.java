/*
 * Single, non-clustered scenario with the gatekeeper disabled. It expects deployment target "RF",
 * gatekeeper mode "DISABLED", security flags (true, false, true), analytics (true, 5, false) and
 * platform values (60, 15, 60, false, true) in the first metrics event. Class rules built from the
 * POD_NAME and RTF_ID pairs and an analytics base URI wrap the whole class. The per-test RuleChain
 * then brings up, outer to inner: the ports, the platform URI, the push frequency, the fake API
 * server and the installation.
 */
package com.garletia.anypoint.test.metrics.gateway.information;

import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation.builder;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.rules.RuleChain.outerRule;

import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.information.AnalyticsInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewaySecurityInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.PlatformInformation;

import java.util.LinkedList;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class GatewayInformationScenarioAMetricsTestCase extends GatewayInformationMetricsTestCase {

    @ClassRule
    public static EnvironmentVariable podName = new EnvironmentVariable("POD_NAME", "myPodName");

    @ClassRule
    public static EnvironmentVariable rtfId = new EnvironmentVariable("RTF_ID", "myRtfId");

    @ClassRule
    public static SystemProperty analyticsUri = new SystemProperty("anypoint.platform.analytics_base_uri", "http://localhost/test");

    private final DynamicPort port = new DynamicPort("port");

    /**
     * In this expression apiPort() is evaluated before platformDefaultUri() and apiServerRule(),
     * and that is what lets those two read the port. The installation is innermost, so it starts
     * after the fake API server and stops before it.
     */
    @Rule
    public RuleChain ruleChain = outerRule(port).
                                                                    around(apiPort()).
                                                                    around(platformDefaultUri()).
                                                                    around(metricsPushFrequency).
                                                                    around(apiServerRule()).
                                                                    around(installation());

    @Test
    public void gatewayInformationGenerated() {
        // Waits for an event list matching hasSize(greaterThan(0)), that is at least one event.
        // Only the first event in the list is checked.
        final LinkedList<Event> events = eventsRetriever.waitForEvents(hasSize(greaterThan(0))).get();
        // is() compares by equals against the object rebuilt from this class's overrides. So every
        // value returned by the methods below takes part in the comparison.
        assertThat(events.getFirst(), is(gatewayInformation()));
    }

    private FakeGatewayInstallation installation() {
        // The only application installed is the shared single-API app from the base class.
        return builder().withApplications(application).
            gateKeeperDisabled().build();
    }

    @Override
    protected boolean isCluster() {
        return false;
    }

    @Override
    protected GatewaySecurityInformation gatewaySecurityInformation() {
        return new GatewaySecurityInformation(true, false, true);
    }

    @Override
    protected AnalyticsInformation analyticsInformation() {
        return new AnalyticsInformation(true, 5, false);
    }

    @Override
    protected PlatformInformation platformInformation() {
        return new PlatformInformation(60L, 15L, 60L, false, true);
    }

    @Override
    protected String deploymentTarget() {
        return "RF";
    }

    @Override
    protected String gatekeeperMode() {
        return "DISABLED";
    }
}
