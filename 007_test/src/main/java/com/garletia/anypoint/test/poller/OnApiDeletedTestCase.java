/*
 * Base support for tests of how the gateway reacts when an API is deleted. Subclasses call
 * ruleChain to start two dynamic ports, platform system properties, a fake API server and a fake
 * gateway installation that holds one stored policy definition, set up with the chosen
 * on-API-deleted and gatekeeper modes. Each test creates a fresh fake API, and the test
 * application is undeployed afterwards. The helpers retry assertions and check that the API ends
 * with no tracking info and no tracked or failed-tracking APIs.
 */
package com.garletia.anypoint.test.poller;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tests.infrastructure.CountProber.descriptiveCountProber;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.google.common.collect.ImmutableMap;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.NoTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class OnApiDeletedTestCase extends AbstractMuleTestCase {

    protected static final String STORED_POLICY_PAYLOAD = "storedPolicyPayload";
    /**
     * Copies the group, asset and version of POLICY_TEMPLATE_KEY into the key type that the fake
     * server model uses.
     */
    protected static final FakePolicyTemplateKey TEMPLATE_KEY = new FakePolicyTemplateKey(POLICY_TEMPLATE_KEY.getGroupId(), POLICY_TEMPLATE_KEY.getAssetId(), POLICY_TEMPLATE_KEY.getVersion());

    /**
     * Set by installation, which ruleChain calls, and read by tearDown and assertApiUntracked, so
     * it is null until a subclass has built the rule chain.
     */
    protected static FakeGatewayInstallation installation;

    private static DynamicPort apiPort = new DynamicPort("apiPort");
    private static DynamicPort port = new DynamicPort("port");
    /**
     * Points the platform base URI at the fake API server's dynamic port, so that the gateway's
     * platform calls reach apiServerRule.
     */
    private static SystemProperty platformDefaultUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    /**
     * Sets the policy polling frequency to 2 so that the poller runs again within the span of a
     * test.
     */
    private static SystemProperty pollingFreq = new SystemProperty("anypoint.platform.poll_policies_freq", "2");

    private static FakeApiServerRule apiServerRule = FakeApiServerRule.builder(apiPort.getNumber()).build();
    protected static Artifact application = ArtifactProvider.buildTestApplication("app", "poller/mule-config-single-api.xml");
    /**
     * Request to /api/main on the second dynamic port, separate from the fake platform server's
     * port.
     */
    protected HttpRequest request = request(port.getNumber(), "/api/main");
    protected FakeApi api;

    protected static FakeGatewayInstallation installation(OnApiDeletedConfiguration.Mode onApiDeletedMode, GateKeeperConfiguration.Mode gatekeeperMode) {
        final FakeGatewayInstallation.Builder builder = FakeGatewayInstallation.builder()
                .withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
                .withPolicyDefinitions(new PolicyDefinition("1", POLICY_TEMPLATE_KEY, API_KEY, Collections.emptyList(), 1, new PolicyConfiguration(ImmutableMap.of("payload", STORED_POLICY_PAYLOAD))))
                .onApiDeleted(onApiDeletedMode);

        // Only DISABLED and FLEXIBLE change the builder, and any other mode keeps the builder's
        // default gatekeeper.
        if (gatekeeperMode.equals(GateKeeperConfiguration.Mode.DISABLED)) {
            builder.gateKeeperDisabled();
        } else if (gatekeeperMode.equals(GateKeeperConfiguration.Mode.FLEXIBLE)) {
            builder.flexibleGateKeeper();
        }

        // The installation is stored as well as returned, so that tearDown and the assertions
        // reach the same installation the rule chain runs.
        installation = builder.build();
        return installation;
    }

    protected static RuleChain ruleChain(OnApiDeletedConfiguration.Mode onApiDeletedMode, GateKeeperConfiguration.Mode gatekeeperMode) {
        // Ports and system properties are outer rules, so their values exist before the fake
        // server and the installation start; the installation is innermost, so it starts last and
        // stops first.
        return RuleChain.outerRule(apiPort)
                .around(port)
                .around(pollingFreq)
                .around(platformDefaultUri)
                .around(apiServerRule)
                .around(installation(onApiDeletedMode, gatekeeperMode));
    }

    @Before
    public void setUp() {
        // Each test gets a new fake API with id 1.
        api = FakeApiModel.fakeModel().createApi(1L);
    }

    @After
    public void tearDown() {
        // Undeploys the application after every test so that the next test begins without it
        // deployed.
        installation.getServer().undeployApplication(application.getName());
    }

    protected void probe(Runnable runnable) {
        // Reruns the runnable through descriptiveCountProber with a count of 100, which lets
        // assertions that depend on a later poll pass once the poll has run.
        descriptiveCountProber(100, runnable);
    }

    protected void assertApiUntracked() {
        final ApiService apiService = installation.getServer().getApiService();
        // The API must still be registered with the ApiService, and only its tracking info must be
        // reset to untracked.
        assertThat(apiService.get(API_KEY).get().getTrackingInfo(), is(NoTrackingInfo.untracked()));

        final ApiTrackingService apiTrackingService = installation.getServer().getApiTrackingService();
        assertThat(apiTrackingService.getTrackedApis(), empty());
        assertThat(apiTrackingService.getFailedTrackingApis(), empty());
    }
}
