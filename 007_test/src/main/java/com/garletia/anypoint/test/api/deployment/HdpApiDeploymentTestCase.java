/*
 * Tests deployment of APIs that come from a registry file added after the application is deployed.
 * The application is built with hdp-config.properties, and each test calls updateHdpRegistry with
 * JSON registry files, then polls the server's HdpDeploymentListener, its ApiService and a Mockito
 * deployment listener registered before each test. The tests cover a full registry, a change to a
 * registry with one API, and a broken registry file.
 */
package com.garletia.anypoint.test.api.deployment;

import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static java.util.Collections.singletonList;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.hdp.listener.HdpDeploymentListener;
import com.garletia.mule.runtime.gw.hdp.registry.ApiRegistryWatcher;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.probe.PollingProber;

public class HdpApiDeploymentTestCase extends AbstractMuleTestCase {

    @ClassRule
    public static DynamicPort dynamicPort = new DynamicPort("port");

    /**
     * The properties file is packed with the application alongside its configuration.
     */
    private static Artifact application = buildTestApplication("app", "mule-config-hdp.xml",
                                                               singletonList("hdp-config.properties"));

    @Rule
    public FakeGatewayInstallation installation = FakeGatewayInstallation.builder()
                                                                         .gateKeeperDisabled()
                                                                         .build();

    private HdpDeploymentListener hdpDeploymentListener;
    private ApiService apiService;
    private ApiDeploymentListener listener;
    private FakeGatewayServer server;

    @Before
    public void before() {
        this.server = installation.getServer();
        hdpDeploymentListener = server.getHdpDeploymentListener();
        apiService = server.getApiService();
        listener = mock(ApiDeploymentListener.class);
        apiService.addDeploymentListener(listener);
    }

    @Test
    public void onHdpApplicationDeployed() {
        server.deployApplications(application);
        installation.updateHdpRegistry("app-0.0.1-mule-application.json");
        probe(() -> {
            // The private watcher list is read by reflection; one deployed application should give
            // exactly one watcher.
            final List<ApiRegistryWatcher> apiRegistryWatchers = new Inspector(hdpDeploymentListener).read("apiRegistryWatchers");
            assertThat(apiRegistryWatchers, hasSize(1));
            // After the registry update, three APIs are expected, each with one start and one
            // success callback and nothing else.
            assertThat(apiService.getApis(), hasSize(3));
            verify(listener, times(3)).onApiDeploymentStart(any());
            verify(listener, times(3)).onApiDeploymentSuccess(any());
            verifyNoMoreInteractions(listener);
        });
    }

    @Test
    public void onHdpApiRemoved() {
        server.deployApplications(application);
        installation.updateHdpRegistry("app-0.0.1-mule-application.json");
        // The first registry must be fully applied before the second update, or the later counts
        // would mix both updates.
        probe(() -> {
            verify(listener, times(3)).onApiDeploymentSuccess(any());
            verify(listener, times(3)).onApiDeploymentStart(any());
        });

        // After the change, exactly one undeployment start is expected, and no callbacks other
        // than the six already verified.
        installation.updateHdpRegistry("app-0.0.1-one-api.json", "app-0.0.1-mule-application.json");
        probe(() -> {
            verify(listener, times(1)).onApiUndeploymentStart(any());
            verifyNoMoreInteractions(listener);
        });
    }

    @Test
    public void onInvalidRegistryFormat() {
        server.deployApplications(application);
        installation.updateHdpRegistry("app-0.0.1-broken.json", "app-0.0.1-mule-application.json");
        probe(() -> {
            // Only the success count is pinned to exactly one; other callbacks are not checked
            // with this registry.
            verify(listener, times(1)).onApiDeploymentSuccess(any());
        });
    }

    private void probe(Runnable runnable) {
        // Retries the assertion every 100 ms for up to 3000 ms.
        new PollingProber(3000, 100).check(new DescriptiveProbe(runnable));
    }
}
