/*
 * Abstract base for tests that check the first gateway-information metrics event against an
 * expected value. Subclasses describe one scenario through the abstract methods.
 * gatewayInformation() puts those values together with the runtime's product version and the fixed
 * MOCK_MILLIS value of 1. The helpers apiPort(), platformDefaultUri() and apiServerRule() share
 * the apiPort field. apiPort() must run first because the other two read its number, so subclasses
 * call them in that order inside their RuleChain expression.
 */
package com.garletia.anypoint.test.metrics.gateway.information;

import com.garletia.anypoint.test.metrics.EventsRetriever;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.metrics.event.information.AnalyticsInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewayInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewaySecurityInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.PlatformInformation;

import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public abstract class GatewayInformationMetricsTestCase extends AbstractMuleTestCase {

    private static final long MOCK_MILLIS = 1L;

    /**
     * This is not a class rule. Subclasses put it in their per-test RuleChain, so the push
     * frequency property is set to 1 around each test.
     */
    protected static SystemProperty metricsPushFrequency = new SystemProperty("anypoint.platform.metrics_push_freq", "1");

    protected final EventsRetriever eventsRetriever = new EventsRetriever(FakeApiModel.fakeModel());

    protected static Artifact application = ArtifactProvider.buildTestApplication("app", "metrics/mule-config-single-api.xml");

    protected DynamicPort apiPort;

    protected FakeApiServerRule apiServerRule;

    protected abstract String deploymentTarget();

    protected abstract String gatekeeperMode();

    protected abstract GatewaySecurityInformation gatewaySecurityInformation();

    protected abstract PlatformInformation platformInformation();

    protected abstract AnalyticsInformation analyticsInformation();

    protected GatewayInformation gatewayInformation() {
        // The expected object is rebuilt on each call from the subclass overrides. The first
        // argument is the running product version, so the expectation follows the runtime under
        // test.
        return new GatewayInformation(MuleManifest.getProductVersion(), deploymentTarget(), gatekeeperMode(),
                isCluster(),
                gatewaySecurityInformation(),
                platformInformation(),
                analyticsInformation(),
                MOCK_MILLIS);
    }

    protected abstract boolean isCluster();

    protected FakeApiServerRule apiServerRule() {
        // Besides returning the rule, this stores it in the field. It needs apiPort to be assigned
        // already, otherwise apiPort.getNumber() throws NullPointerException.
        this.apiServerRule =  FakeApiServerRule.builder(apiPort.getNumber()).build();
        return this.apiServerRule;
    }

    protected SystemProperty platformDefaultUri() {
        // Points the platform base URI at the fake API server's port under /test. It has the same
        // precondition on apiPort as apiServerRule().
        return new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    }

    protected DynamicPort apiPort() {
        // This must be the first helper called, since it assigns the field that the other two
        // helpers read.
        this.apiPort = new DynamicPort("apiPort");
        return this.apiPort;
    }
}
