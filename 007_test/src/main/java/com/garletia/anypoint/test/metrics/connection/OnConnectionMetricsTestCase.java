/*
 * Base class for tests about when metrics reach the fake platform. Its rule chain sets the push
 * frequency to PUSH_FREQ and starts a fake platform server on apiPort. It points the base URI at
 * that server and finally adds the installation supplied by the subclass. Installations are built
 * without the application, so each test calls initApp to deploy at a moment it chooses. The fake
 * model is reset after every test.
 */
package com.garletia.anypoint.test.metrics.connection;

import com.garletia.anypoint.test.metrics.EventsRetriever;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public abstract class OnConnectionMetricsTestCase extends AbstractMuleTestCase
{

    protected static final Integer ONE_SEC = 1;
    protected static final Integer PUSH_FREQ = ONE_SEC;
    private static Artifact application = ArtifactProvider.buildTestApplication("app", "metrics/mule-config-single-api.xml");
    private static DynamicPort port = new DynamicPort("port");
    private static SystemProperty metricsPushFrequency = new SystemProperty("anypoint.platform.metrics_push_freq", PUSH_FREQ.toString());
    private static SystemProperty policyPayload = new SystemProperty("policyPayload", "Payload");
    private static SystemProperty backoff = new SystemProperty("anypoint.platform.backoff", "false");
    protected final EventsRetriever eventsRetriever = new EventsRetriever(FakeApiModel.fakeModel());
    protected FakeApiServerRule apiServerRule;

    protected FakeGatewayInstallation installation;

    private DynamicPort apiPort;

    @After
    public void clear()
    {
        // Resets the model returned by FakeApiModel.fakeModel() after every test.
        FakeApiModel.fakeModel().clear();
    }

    /**
     * apiServerRule() and installation() are overridable and run during this superclass field
     * initializer, before any subclass instance fields are initialized; overrides may therefore
     * rely only on static members and the fields assigned here.
     */
    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(port).around(metricsPushFrequency).around(apiPort()).around(policyPayload).around(backoff).around(port()).around(platformDefaultUri()).around(apiServerRule()).around(installation());

    protected void initApp()
    {
        // Deploying here rather than in the installation lets each test start the waiting clock
        // right after deployment.
        installation.getServer().deployApplications(application);
    }

    protected FakeApiServerRule apiServerRule()
    {
        // Stored in the field so an override can call super and then return the same instance.
        apiServerRule = FakeApiServerRule.builder(apiPort.getNumber()).build();
        return apiServerRule;
    }

    private SystemProperty platformDefaultUri()
    {
        return new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    }

    private DynamicPort apiPort()
    {
        apiPort = new DynamicPort("apiPort");
        return apiPort;
    }

    private DynamicPort port()
    {
        return new DynamicPort("port");
    }

    /**
     * Implementations must assign the installation field as well as return it, because initApp
     * reads the field.
     */
    protected abstract FakeGatewayInstallation installation();
}
