/*
 * Checks that a gateway started in offline mode applies its stored policy from disk and never
 * starts the platform pollers. The base URI is set as a class rule, so it is already in place when
 * each instance builds its rule chain. The chain starts the fake API server and then an
 * installation with the app, one template and one stored policy definition, with gatekeeper
 * disabled and offline mode on. The test repeatedly calls /main, expecting the stored payload and
 * pollers that are not started. tearDownClass clears the fake model.
 */
package com.garletia.anypoint.test.initialization;

import static com.google.common.collect.ImmutableMap.of;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tests.infrastructure.CountProber.descriptiveCountProber;
import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation.builder;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.rule.SystemProperty;

public class GatewayOfflineModeInitializationTestCase extends AbstractGatewayInitializationTestCase {

    /**
     * Class rules wrap every instance, so the property is set before the field initializer below
     * builds the installation and is cleared after the class ends.
     */
    @ClassRule
    public static SystemProperty platformDefaultUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

    @Rule
    public RuleChain chain = RuleChain.outerRule(new FakeApiServerRule(apiPort.getNumber()))
                                      .around(buildGatewayInstallation());


    @AfterClass
    public static void tearDownClass() {
        fakeModel().clear();
    }

    private HttpRequest request;

    {
        // Runs after the chain initializer because instance initializers run in textual order;
        // port comes from the base class.
        request = request(port.getNumber(), "/main");
    }

    private FakeGatewayInstallation buildGatewayInstallation() {
        // The policy sets payload to "Payload", so the /main response body shows whether the
        // stored definition was applied; offline() is what keeps the platform pollers from
        // starting.
        installation = builder().withApplications(buildTestApplication("app", "poller/mule-config.xml"))
                                .withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
                                .withPolicyDefinitions(new PolicyDefinition("policyId",
                                                                            POLICY_TEMPLATE_KEY,
                                                                            API_KEY,
                                                                            null,
                                                                            1,
                                                                            new PolicyConfiguration(of("payload", "Payload"))))
                                .gateKeeperDisabled() // disable gatekeeper so no requests will be made to the server
                                .offline()
                                .build();
        return installation;
    }

    @Test
    public void whenOfflineModeStoredPoliciesAreAppliedAndPollersDontStart() {
        // Each check needs status 200, the stored payload, and pollers still not started, so the
        // probe passes only when all three hold.
        descriptiveCountProber(100, () -> {
            final HttpResponse response = request.get();
            assertThat(response.statusCode(), is(200));
            assertThat(response.asString(), is("Payload"));
            assertThat("Pollers should not be started in offline mode",
                       installation.getServer().platformPollersStarted(), is(false));
        });
    }
}
