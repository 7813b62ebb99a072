/*
 * Tests how the gateway's ApiService tracks APIs and notifies deployment listeners as applications
 * deploy, fail, undeploy and redeploy. A fake gateway installation rule supplies the server, and
 * before each test a Mockito listener is registered with its ApiService. Each test deploys one of
 * three applications (one with two APIs, one with none, one that fails), then checks the API list
 * and the exact number of each listener callback. Checks after deployment are polled through
 * probe, while most checks after undeploy are asserted right away.
 */
package com.garletia.anypoint.test.api.deployment;

import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.PollingProber;

public class ApiServiceIntegrationTestCase extends AbstractMuleTestCase {

    /**
     * One free port is allocated for the whole class and published under the name "port".
     */
    @ClassRule
    public static DynamicPort dynamicPort = new DynamicPort("port");

    /**
     * The tests expect this configuration to produce two APIs.
     */
    private static Artifact application = buildTestApplication("app", "poller/mule-config-multiple-apis.xml");

    private static Artifact applicationNoApi = buildTestApplication("app2", "poller/mule-config-no-api.xml");

    /**
     * The deployment of this configuration is expected to fail.
     */
    private static Artifact badApplication = buildTestApplication("app3", "poller/mule-config-failure.xml");

    @Rule
    public FakeGatewayInstallation installation = FakeGatewayInstallation.builder()
                                                                         .gateKeeperDisabled()
                                                                         .build();

    private ApiDeploymentListener listener;
    private ApiService apiService;
    private FakeGatewayServer server;

    @Before
    public void before() {
        server = installation.getServer();
        listener = mock(ApiDeploymentListener.class);
        apiService = installation.getServer().getApiService();
        // The listener is registered before any deployment, so it counts every callback from the
        // first deploy on.
        apiService.addDeploymentListener(listener);
    }

    @Test
    public void onApplicationDeployed() {
        server.deployApplications(application);

        // API deployment callbacks arrive asynchronously, so the counts are polled rather than
        // asserted once.
        probe(() -> {
            assertThat(apiService.getApis(), hasSize(2));
            verify(listener, times(2)).onApiDeploymentStart(any());
            verify(listener, times(2)).onApiDeploymentSuccess(any());
            verifyNoMoreInteractions(listener);
        });
    }

    @Test
    public void onApplicationWithoutApiRemoved() {
        server.deployApplications(applicationNoApi);
        server.undeployApplication(applicationNoApi.getName());

        // Checked without polling: an app without APIs must leave the list empty and never call
        // the listener.
        assertThat(apiService.getApis(), empty());
        verifyNoMoreInteractions(listener);
    }

    @Test
    public void onApplicationWithMultipleApisRemoved() {
        server.deployApplications(application);
        server.undeployApplication(application.getName());

        assertThat(apiService.getApis(), empty());
        // Each of the two APIs gives one deployment start, one success and one undeployment start,
        // so each count is 2.
        verify(listener, times(2)).onApiDeploymentStart(any());
        verify(listener, times(2)).onApiDeploymentSuccess(any());
        verify(listener, times(2)).onApiUndeploymentStart(any());
        verifyNoMoreInteractions(listener);
    }

    @Test
    public void deleteApisWhenArtifactFailsToDeploy() {
        assertArtifactsDeployment(application, badApplication);
        assertApisInCoreExtension(application);
        assertArtifactUndeployment(application, badApplication);
        // Expected counts: 5 starts = 2 from the good app + 3 from the failing app, but only the
        // good app's 2 APIs reach success and undeployment start.
        assertApiDeploymentListener();
    }

    @Test
    public void exceptionOnListenerDoesNotBlockOtherListeners() {
        final ApiDeploymentListener secondListener = mock(ApiDeploymentListener.class);
        apiService.addDeploymentListener(secondListener);
        // The first listener throws on every callback, so the second listener's counts show that
        // one failure does not stop delivery to the next.
        doThrow(new RuntimeException()).when(listener).onApiDeploymentStart(any());
        doThrow(new RuntimeException()).when(listener).onApiDeploymentSuccess(any());
        doThrow(new RuntimeException()).when(listener).onApiUndeploymentStart(any());

        server.deployApplications(application);
        probe(() -> {
            verify(listener, times(2)).onApiDeploymentStart(any());
            verify(listener, times(2)).onApiDeploymentSuccess(any());
            verify(secondListener, times(2)).onApiDeploymentStart(any());
            verify(secondListener, times(2)).onApiDeploymentSuccess(any());
        });
        server.undeployApplication(application.getName());
        // Both listeners must get the undeployment start for each of the two APIs even though the
        // first one throws.
        verify(listener, times(2)).onApiUndeploymentStart(any());
        verify(secondListener, times(2)).onApiUndeploymentStart(any());
    }

    @Test
    public void redeployedAppStillContainsDeployedApis() {
        server.deployApplications(application);
        probe(() -> {
            verify(listener, times(2)).onApiDeploymentStart(any());
            verify(listener, times(2)).onApiDeploymentSuccess(any());
        });

        // This resets the server's own deployment listener, not the mock, so the success assertion
        // after redeploy reflects the redeploy.
        server.resetDeploymentListener();
        server.getDeploymentService()
              .redeploy(application.getName());
        server.assertDeploymentSuccess(application.getName());

        probe(() -> {
            assertThat(apiService.getApis(), hasSize(2));
            // The mock is never reset, so counts add up: 2 from the first deploy + 2 from the
            // redeploy = 4.
            verify(listener, times(4)).onApiDeploymentStart(any());
            verify(listener, times(4)).onApiDeploymentSuccess(any());
        });
    }

    private void assertArtifactsDeployment(Artifact goodApplication, Artifact badApplication) {
        server.deployApplications(goodApplication);
        server.deployApplicationsExpectingFailure(badApplication);
    }

    private void assertApisInCoreExtension(Artifact goodApplication) {
        final List<Api> allApis = apiService.getApis();
        assertThat(allApis.size(), is(2));
        // All remaining APIs must belong to the good app, which shows the failed app's APIs were
        // removed.
        assertThat(allApis.stream().allMatch(api -> goodApplication.getName().equals(api.getImplementation().getArtifactName())), is(true));
    }

    private void assertApiDeploymentListener() {
        probe(() -> {
            verify(listener, times(5)).onApiDeploymentStart(any());
            verify(listener, times(2)).onApiDeploymentSuccess(any());
            verify(listener, times(2)).onApiUndeploymentStart(any());
            verifyNoMoreInteractions(listener);
        });
    }

    private void assertArtifactUndeployment(Artifact goodApplication, Artifact badApplication) {
        server.undeployApplication(badApplication.getName());
        server.undeployApplication(goodApplication.getName());
        assertThat(apiService.getApis(), empty());
    }

    private void probe(Runnable runnable) {
        // Retries the assertion every 100 ms for up to 3000 ms.
        new PollingProber(3000, 100).check(new DescriptiveProbe(runnable));
    }

}
