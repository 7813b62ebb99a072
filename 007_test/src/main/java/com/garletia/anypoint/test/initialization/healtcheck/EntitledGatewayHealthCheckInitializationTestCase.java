/*
 * Checks that the gateway health check wraps an inner validator only for an app that uses API
 * autodiscovery, and that platform credentials decide whether that app becomes ready for traffic.
 * Each test deploys one artifact into the installation built by the parent class. It then reads
 * the registry entry "agw-healthcheck-holder" and inspects that entry's inner "validator" field by
 * reflection. Before each test, API 1 is added to the shared fake model, and the model is cleared
 * afterwards. The platform system properties are also cleared after each test so that credentials
 * never carry into the next test.
 */
package com.garletia.anypoint.test.initialization.healtcheck;

import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.runtime.api.healthcheck.HealthCheckValidator;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.PollingProber;

public class EntitledGatewayHealthCheckInitializationTestCase extends GatewayHealthCheckInitializationTestCase {

    @ClassRule
    public static DynamicPort apiPort = new DynamicPort("apiPort");

    @ClassRule
    public static DynamicPort apiPortNoApi = new DynamicPort("port2");

    @Rule
    public RuleChain chain = RuleChain.outerRule(new FakeApiServerRule(apiPort.getNumber())).around(buildGatewayInstallation());

    @Before
    public void setupTest() {
        fakeModel().createApi(1L);
    }

    @After
    public void tearDownTest() {
        fakeModel().clear();
    }

    @After
    public void cleanProperties() {
        System.clearProperty("anypoint.platform.client_id");
        System.clearProperty("anypoint.platform.client_secret");
        System.clearProperty("anypoint.platform.base_uri");
    }

    @Test
    public void notInitializedWithoutCredentialsAndNoAutoDiscovery() {
        assertHealthCheckInitialized(NO_API_APP, false);
        assertThat(trafficAllowed(NO_API_APP), is(true));
    }

    @Test
    public void initializedWithoutCredentialsAndAutoDiscovery() {
        assertHealthCheckInitialized(API_APP, true);
        assertThat(trafficAllowed(API_APP), is(false));
    }

    @Test
    public void initializedWithCredentialsAndAutoDiscovery() throws InterruptedException {
        setUpSystemProperties();

        assertHealthCheckInitialized(API_APP, true);

        // Readiness is expected only after a delay, so the assertion is retried until it passes or
        // the probe times out.
        probe(() -> assertThat(trafficAllowed(API_APP), is(true)));
    }

    @Test
    public void notInitializedWithCredentialsAndNoAutoDiscovery() {
        setUpSystemProperties();

        assertHealthCheckInitialized(NO_API_APP, false);
        assertThat(trafficAllowed(NO_API_APP), is(true));
    }

    private void assertHealthCheckInitialized(Artifact applicationJar, boolean initialized) {
        deployJar(applicationJar);

        // Takes the first deployed application, which relies on the just-deployed jar being the
        // only app in the list.
        Application application = installation.getServer().getDeploymentService().getApplications().get(0);

        Optional<HealthCheckValidator> hcv = application.getRegistry().lookupByName("agw-healthcheck-holder");
        // The holder itself is expected for both kinds of app; hcv.get() would throw if it were
        // missing. Only the wrapped validator separates initialized from not initialized.
        HealthCheckValidator wrapped = new Inspector(hcv.get()).readNullSafe("validator");
        assertThat(wrapped, initialized ? notNullValue() : nullValue());
    }

    private void setUpSystemProperties() {
        // Points the platform base URI at the fake API server's dynamic port, so platform calls
        // stay local.
        System.setProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
        System.setProperty("anypoint.platform.client_id", "cc_client");
        System.setProperty("anypoint.platform.client_secret", "zFederate");
    }

    private void probe(Runnable runnable) {
        // Polls every 100 ms for up to 3000 ms, failing with the last assertion error if it never
        // passes.
        new PollingProber(3000, 100).check(new DescriptiveProbe(runnable));
    }
}
