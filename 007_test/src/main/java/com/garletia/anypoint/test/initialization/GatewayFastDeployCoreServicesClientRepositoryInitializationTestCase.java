/*
 * Checks that the API deployment core extension registers a clients repository with an artifact's
 * customization service only when platform credentials are present as system properties. Each test
 * builds a real extension with mocked collaborators, calls initialise(), and then calls
 * onArtifactCreated with a mocked CustomizationService. The credentials test captures the two
 * services registered with that mock and drives them directly. It runs the initialisation service
 * first, then looks up a client through the repository and counts the requests the fake API server
 * received. The system properties are JVM-wide, so they are cleared after every test.
 */
package com.garletia.anypoint.test.initialization;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.deployment.service.CoreServicesClientsRepository;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class GatewayFastDeployCoreServicesClientRepositoryInitializationTestCase extends AbstractGatewayInitializationTestCase {

    /**
     * Starts the fake API server on the inherited apiPort for each test; setUpSystemProperties
     * points base_uri at this same port, so the repository's requests reach it.
     */
    @Rule
    public FakeApiServerRule serverRule =  new FakeApiServerRule(apiPort.getNumber());


    /**
     * Without this cleanup, credentials set by credentialsWillInstantiateClientRepository could
     * still be visible to noCredentialsWontInstantiateClientRepository, depending on test order.
     */
    @After
    public void cleanProperties() {
        System.clearProperty("anypoint.platform.client_id");
        System.clearProperty("anypoint.platform.client_secret");
        System.clearProperty("anypoint.platform.base_uri");
    }

    @Test
    public void noCredentialsWontInstantiateClientRepository() throws InitialisationException, ReflectiveOperationException {
        CustomizationService customizationService = mock(CustomizationService.class);
        ApiDeploymentCoreExtension coreExtension = apiDeploymentCoreExtension();

        coreExtension.initialise();
        coreExtension.onArtifactCreated("foo", customizationService);

        // times(0) combined with any(...) fails if any repository instance at all is registered
        // under "clients-repository".
        verify(customizationService, times(0)).registerCustomServiceImpl(eq("clients-repository"), any(CoreServicesClientsRepository.class));
    }

    @Test
    public void credentialsWillInstantiateClientRepository() throws InitialisationException, ReflectiveOperationException, ClientsRepositoryException {
        CustomizationService customizationService = mock(CustomizationService.class);
        ApiDeploymentCoreExtension coreExtension = apiDeploymentCoreExtension();

        coreExtension.initialise();
        // The properties are set after initialise() and before onArtifactCreated, so this test
        // passes only if the credentials are read when the artifact is created rather than at
        // initialisation.
        setUpSystemProperties();
        coreExtension.onArtifactCreated("foo", customizationService);

        // Captors keep the objects the extension hands to the customization service, so the test
        // can call them the way a running artifact would.
        ArgumentCaptor<Initialisable> initialisableCaptor = ArgumentCaptor.forClass(Initialisable.class);
        ArgumentCaptor<CoreServicesClientsRepository> coreServicesClientsRepositoryCaptor = ArgumentCaptor.forClass(CoreServicesClientsRepository.class);
        verify(customizationService, times(1)).registerCustomServiceImpl(eq("api-deployment-initialization"), initialisableCaptor.capture());
        verify(customizationService, times(1)).registerCustomServiceImpl(eq("clients-repository"), coreServicesClientsRepositoryCaptor.capture());

        // The captured initialisation service is run before the repository is used, following the
        // order in which the two were registered.
        initialisableCaptor.getValue().initialise();

        // reset() comes before the lookup, so the clientInfo count asserted below reflects only
        // that lookup; the seeded client uses the same id and secret as the system properties.
        FakeApiServer.reset();
        FakeApiModel.fakeModel().setClients(0L, FakeApiClient.builder()
                .withId("cc_client").withSecret("zFederate").withName("name").build());
        coreServicesClientsRepositoryCaptor.getValue().getBy("cc_client");

        // Exactly one clientInfo call shows that getBy reached the fake server rather than
        // answering locally.
        assertThat(FakeApiServer.getCalls("clientInfo"), is(1));
    }

    /**
     * The container class loader mock returns the thread context class loader, so any class
     * loading the extension does through it resolves against the test classpath.
     */
    private ApiDeploymentCoreExtension apiDeploymentCoreExtension() throws ReflectiveOperationException {
        ArtifactClassLoader classLoader = mock(ArtifactClassLoader.class);
        when(classLoader.getClassLoader()).thenReturn(Thread.currentThread().getContextClassLoader());
        final ApiDeploymentCoreExtension coreExtension = new ApiDeploymentCoreExtension();
        coreExtension.setClusterCoreExtension(mock(HazelcastClusterCoreExtension.class));
        coreExtension.setContainerClassLoader(classLoader);
        // Services without setters are injected into their private fields via reflection
        final Field contractServiceField = ApiDeploymentCoreExtension.class.getDeclaredField("contractService");
        // setAccessible is required because the fields are private; if a field is renamed,
        // getDeclaredField throws NoSuchFieldException and both tests fail here.
        contractServiceField.setAccessible(true);
        contractServiceField.set(coreExtension, mock(ContractService.class));
        final Field deploymentServiceField = ApiDeploymentCoreExtension.class.getDeclaredField("deploymentService");
        deploymentServiceField.setAccessible(true);
        deploymentServiceField.set(coreExtension, mock(DeploymentService.class));
        return coreExtension;
    }

    /**
     * base_uri targets the fake server on apiPort under the "/test" path; the id and secret match
     * the client seeded in the fake model.
     */
    private void setUpSystemProperties() {
        System.setProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
        System.setProperty("anypoint.platform.client_id", "cc_client");
        System.setProperty("anypoint.platform.client_secret", "zFederate");
    }
}
