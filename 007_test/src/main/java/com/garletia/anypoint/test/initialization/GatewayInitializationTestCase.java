/*
 * Tests how gateway startup behaves when platform login succeeds, fails, or fails and then
 * recovers. The rule chain starts the fake API server, sets the base URI and runs an installation
 * with one template and one stored policy definition but no apps. setUp makes the fake platform
 * answer login with 404 before that installation is built. Each test sets the login status,
 * deploys the app, then checks the fake server's three poller schedulers, whether the platform
 * client is connected, and whether a retry scheduler exists. tearDown clears the retry-frequency
 * property, the fake model and the fake server so no state carries into the next test.
 */
package com.garletia.anypoint.test.initialization;

import static com.google.common.collect.ImmutableSortedMap.of;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tests.infrastructure.CountProber.descriptiveCountProber;
import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation.builder;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static java.lang.System.setProperty;
import static java.util.Collections.emptyList;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.NOT_FOUND;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;

import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;

public class GatewayInitializationTestCase extends AbstractGatewayInitializationTestCase {

    /**
     * System property read for the initialization retry frequency; set in buildGatewayInstallation
     * and cleared in tearDown.
     */
    private static final String RETRY_FREQUENCY = "anypoint.platform.initialization_retry_freq";
    private static final String STORED_POLICY_PAYLOAD = "storedPolicyPayload";

    private SystemProperty platformUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    private static Artifact application = buildTestApplication("app", "poller/mule-config.xml");

    private FakeApiServerRule apiServer = new FakeApiServerRule(apiPort.getNumber());

    @Rule
    public RuleChain chain;

    {
        // setUp runs here, during instance construction, so the 404 login status and retry
        // property are in place before any rule starts the gateway.
        chain = RuleChain.outerRule(apiServer)
                         .around(platformUri)
                         .around(setUp());
    }

    /**
     * Login failure is the default for every test; a test that needs success must switch the
     * status to OK before or after deploying.
     */
    public TestRule setUp() {
        fakeModel().setPlatformLoginStatus(NOT_FOUND.getStatusCode());
        return buildGatewayInstallation();
    }

    private HttpRequest request;

    {
        request = request(port.getNumber(), "/main");
    }

    @After
    public void tearDown() {
        System.clearProperty(RETRY_FREQUENCY);
        fakeModel().clear();
        FakeApiServer.reset();
    }

    @Test
    public void pollersStarted() {
        // Setting OK before deploying makes the first login succeed, so pollers start and no retry
        // is left pending.
        fakeModel().setPlatformLoginStatus(OK.getStatusCode());
        installation.getServer().deployApplications(application);

        final FakeGatewayServer server = installation.getServer();
        assertThat(server.getApisPollersManagerScheduler(), notNullValue());
        assertThat(server.getKeepAlivePollersManagerScheduler(), notNullValue());
        assertThat(server.getClientsPollersManagerScheduler(), notNullValue());
        // A null retry scheduler means initialization succeeded on the first attempt and nothing
        // is scheduled to retry.
        assertThat(retryScheduler(), nullValue());
        assertThat(restClientProvider().getClient().isConnected(), is(true));
    }

    @Test
    public void pollersNotStartedWhenClientInitFailure() {
        // Login still answers 404 here, so client initialization fails and the pollers must not
        // start.
        installation.getServer().deployApplications(application);

        final FakeGatewayServer server = installation.getServer();
        assertThat(server.getApisPollersManagerScheduler(), nullValue());
        assertThat(server.getKeepAlivePollersManagerScheduler(), nullValue());
        assertThat(server.getClientsPollersManagerScheduler(), nullValue());
        assertThat(restClientProvider().getClient().isConnected(), is(false));
        assertThat(retryScheduler(), notNullValue());

        // Even without a platform connection, the stored policy definition must be applied: /main
        // must answer 200 with the stored payload.
        descriptiveCountProber(100, () -> {
            assertThat(request.get().statusCode(), is(200));
            assertThat(request.get().asString(), is(STORED_POLICY_PAYLOAD));
        });
    }

    @Test
    public void pollersStartedAfterClientInitFailureRecovery() {
        installation.getServer().deployApplications(application);

        assertThat(restClientProvider().getClient().isConnected(), is(false));
        assertThat(retryScheduler(), notNullValue());

        // Only after the failed start is confirmed is login switched to OK, so the connection can
        // come only from the retrier.
        fakeModel().setPlatformLoginStatus(OK.getStatusCode());
        // Polls every 250 ms for up to 50,000 ms until pollers run, the client is connected and
        // the retry scheduler is gone; the message is reported if the time runs out.
        new PollingProber(50_000L, 250L).check(new DescriptiveProbe(() -> {
            final FakeGatewayServer server = installation.getServer();
            assertThat(server.getApisPollersManagerScheduler(), notNullValue());
            assertThat(server.getKeepAlivePollersManagerScheduler(), notNullValue());
            assertThat(server.getClientsPollersManagerScheduler(), notNullValue());
            assertThat(restClientProvider().getClient().isConnected(), is(true));
            assertThat(retryScheduler(), nullValue());
        }, "API Platform is not connected."));
    }

    private TestRule buildGatewayInstallation() {

        // Set before build so the installation starts with a retry frequency of 3; tearDown clears
        // it because System properties outlive the test.
        setProperty(RETRY_FREQUENCY, "3");

        // No applications are added here, so each test decides when the app is deployed relative
        // to the login status it sets.
        installation = builder().withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
                                .withPolicyDefinitions(new PolicyDefinition("1", POLICY_TEMPLATE_KEY,
                                                                            API_KEY,
                                                                            emptyList(),
                                                                            1,
                                                                            new PolicyConfiguration(of("payload", STORED_POLICY_PAYLOAD))))
                                .gateKeeperDisabled() // disable gatekeeper so no requests will be made to the server
                                .build();

        return installation;
    }

    /**
     * Reads the scheduler held by the provider's retrier through Inspector; the tests treat null
     * as no retry pending and non-null as a retry in progress.
     */
    private BackoffScheduler retryScheduler() {
        return new Inspector(restClientProvider()).read("retrier.scheduler");
    }
}
