/*
 * Clustered scenario: a one-node cluster installation with a flexible gatekeeper, expecting
 * deployment target "HY" and gatekeeper mode "FLEXIBLE". The platform proxy host and port
 * properties point at a local HttpProxyServer. Many platform settings are overridden as class
 * rules. The proxy is started in beforeClass, and an instance field reads its port. That works
 * because JUnit 4 runs class setup before it creates each test instance and applies the instance
 * rules. The numbers 1 to 4 set by the class rules reappear in the expected platformInformation()
 * and analyticsInformation() values.
 */
package com.garletia.anypoint.test.metrics.gateway.information;

import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.rules.RuleChain.outerRule;

import com.garletia.anypoint.tests.http.impl.HttpProxyServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.information.AnalyticsInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewaySecurityInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.PlatformInformation;

import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.rule.SystemProperty;

public class GatewayInformationScenarioBMetricsTestCase extends GatewayInformationMetricsTestCase {

    /**
     * Base unit for the frequency properties below; its multiples give 1, 2, 3 and 4.
     */
    private static final Integer ONE_SEC = 1;

    @ClassRule
    public static SystemProperty agentConfigurationFolder = new SystemProperty("mule.agent.configuration.folder", "/somePath");

    @ClassRule
    public static SystemProperty apiPollingFrequency = new SystemProperty("anypoint.platform.poll_policies_freq", ONE_SEC.toString());

    @ClassRule
    public static SystemProperty clientsPollingFrequency = new SystemProperty("anypoint.platform.poll_clients_freq", String.valueOf(2* ONE_SEC));

    @ClassRule
    public static SystemProperty keepAlivePollingFrequency = new SystemProperty("anypoint.platform.api_keep_alive_freq", String.valueOf(3* ONE_SEC));

    @ClassRule
    public static SystemProperty backoff = new SystemProperty("anypoint.platform.backoff", String.valueOf(false));

    /**
     * Set to an empty string, unlike scenario A, which gives an explicit analytics URI.
     */
    @ClassRule
    public static SystemProperty analyticsThroughAgent = new SystemProperty("anypoint.platform.analytics_base_uri", "");

    @ClassRule
    public static SystemProperty analyticsPushFrequency = new SystemProperty("anypoint.platform.analytics_push_freq", String.valueOf(4* ONE_SEC));

    @ClassRule
    public static SystemProperty analyticsEnabled = new SystemProperty("anypoint.platform.analytics_enabled", String.valueOf(false));

    @ClassRule
    public static SystemProperty encryptionEnabled = new SystemProperty("anypoint.platform.encryption_key", "GatewayTeamKey00");

    @ClassRule
    public static SystemProperty encryptionMode = new SystemProperty("anypoint.platform.policy_encryption_mode", "FULL");

    @ClassRule
    public static SystemProperty hashingMode = new SystemProperty("anypoint.platform.hash_clients", "false");

    @ClassRule
    public static SystemProperty proxyHost = new SystemProperty("anypoint.platform.proxy_host", "localhost");

    /**
     * Static so that beforeClass can create it before any test instance exists. It is null until
     * then.
     */
    protected static HttpProxyServer httpProxyServer;

    private final ClusterDynamicPort port = new ClusterDynamicPort("port");

    /**
     * This field initializer dereferences httpProxyServer. It depends on beforeClass having run
     * first, which JUnit 4 does before creating test instances. Without that, this line would
     * throw NullPointerException.
     */
    private final SystemProperty proxyPort = new SystemProperty("anypoint.platform.proxy_port", Integer.toString(httpProxyServer.getPort()));

    /**
     * apiPort() stays outermost here because platformDefaultUri() and apiServerRule() read the
     * port it assigns. Unlike scenario A, the cluster port is not a link in this chain; it is
     * handed to the installation builder instead.
     */
    @Rule
    public RuleChain ruleChain = outerRule(apiPort()).
                                                                    around(proxyPort).
                                                                    around(metricsPushFrequency).
                                                                    around(platformDefaultUri()).
                                                                    around(apiServerRule()).
                                                                    around(installation());

    @BeforeClass
    public static void beforeClass() {
        httpProxyServer = new HttpProxyServer();
        httpProxyServer.start();
    }

    @AfterClass
    public static void afterClass() {
        // Stops the proxy once, after all tests in the class have finished.
        httpProxyServer.stop();
    }

    @Test
    public void gatewayInformationGenerated() {
        final LinkedList<Event> events = eventsRetriever.waitForEvents(hasSize(greaterThan(0))).get();
        assertThat(events.getFirst(), is(gatewayInformation()));
    }

    private FakeGatewayClusterInstallation installation() {
        // The cluster has one node. withDynamicPort(port) gives the builder the cluster port
        // directly rather than through the rule chain.
        return FakeGatewayClusterInstallation.withSize(1).
            withApplications(application).
            withDynamicPort(port).
            flexibleGateKeeper().
            build();
    }

    @Override
    protected boolean isCluster() {
        return true;
    }

    @Override
    protected GatewaySecurityInformation gatewaySecurityInformation() {
        return new GatewaySecurityInformation(false, true, false);
    }

    @Override
    protected AnalyticsInformation analyticsInformation() {
        // The 4 here equals the analytics push frequency set by the class rule, and the leading
        // false equals the analytics_enabled value set above.
        return new AnalyticsInformation(false, 4, true);
    }

    @Override
    protected PlatformInformation platformInformation() {
        // The expected 1, 2 and 3 are the same numbers as the policy, clients and keep-alive
        // polling frequencies set by the class rules.
        return new PlatformInformation(1, 2L, 3L, true, false);
    }

    @Override
    protected String deploymentTarget() {
        return "HY";
    }

    @Override
    protected String gatekeeperMode() {
        return "FLEXIBLE";
    }
}
