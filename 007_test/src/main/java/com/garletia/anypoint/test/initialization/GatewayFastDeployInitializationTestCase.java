/*
 * Verifies lazy gateway initialisation: the platform services and pollers on a fake gateway server
 * come into being only when an application is deployed, depending on whether credentials are set
 * as system properties and on which application is deployed. The rule chain gives each test a
 * fresh installation, with the fake API server as the outer rule. Each test sets any properties
 * first, deploys one or two prebuilt artifacts, and then inspects the server. It checks the poller
 * schedulers, the policy set deployment service and the contract snapshots, and it uses the
 * reflective Inspector to read private fields such as the platform client. Properties are cleared
 * after each test, and the shared fake model is cleared once after the class.
 */
package com.garletia.anypoint.test.initialization;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNot.not;

import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.model.contracts.ClientFactory;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.rule.DynamicPort;

@SuppressWarnings("unchecked")
public class GatewayFastDeployInitializationTestCase extends AbstractGatewayInitializationTestCase {

    /**
     * These property names are read by the gateway; a test sets one of them to "false" to turn off
     * a single poller, and cleanProperties clears all of them.
     */
    public static final String POLL_POLICIES_ENABLED = "anypoint.platform.poll_policies_enabled";
    public static final String POLL_CLIENTS_ENABLED = "anypoint.platform.poll_clients_enabled";
    public static final String API_KEEP_ALIVE_ENABLED = "anypoint.platform.api_keep_alive_enabled";

    /**
     * Set to "false" only in defaultClientFactoryInitializedOnApiDeploy; when it is left unset,
     * the tests expect the hashed client factory.
     */
    private static final String HASH_CLIENTS = "anypoint.platform.hash_clients";

    /**
     * Reserves a free port under the name "port2" for the whole class.
     */
    @ClassRule
    public static DynamicPort apiPortNoApi = new DynamicPort("port2");

    /**
     * Artifacts are built once per class and reused by every test; app3 comes from the config
     * without an API and is used to show that deploying it alone initialises nothing.
     */
    private static Artifact application =
            ArtifactProvider.buildTestApplication("app", "poller/mule-config.xml");

    private static Artifact application2 =
            ArtifactProvider.buildTestApplication("app2", "poller/mule-config2.xml");

    private static Artifact applicationNoApi =
            ArtifactProvider.buildTestApplication("app3", "poller/mule-config-no-api.xml");

    /**
     * As the outer rule, the fake API server starts before the installation and stops after it, so
     * it is reachable during every deployment.
     */
    @Rule
    public RuleChain chain =
            RuleChain.outerRule(new FakeApiServerRule(apiPort.getNumber()))
                    .around(buildGatewayInstallation());

    /**
     * The fake model is static state shared by all tests and is cleared only once, after the whole
     * class.
     */
    @AfterClass
    public static void tearDownClass(){
        FakeApiModel.fakeModel().clear();
    }

    @After
    public void cleanProperties() {
        System.clearProperty("anypoint.platform.client_id");
        System.clearProperty("anypoint.platform.client_secret");
        System.clearProperty("anypoint.platform.base_uri");
        System.clearProperty(POLL_POLICIES_ENABLED);
        System.clearProperty(POLL_CLIENTS_ENABLED);
        System.clearProperty(API_KEEP_ALIVE_ENABLED);
        System.clearProperty(HASH_CLIENTS);
    }

    /**
     * Besides returning the installation to the rule chain, this assigns the inherited
     * installation field, so tests reach the same instance that the chain starts.
     */
    private FakeGatewayInstallation buildGatewayInstallation() {
        installation =  FakeGatewayInstallation
                .builder()
                .disabled()
                .build();
        return installation;
    }

    @Test
    public void injectPropertiesLazily() {
        // Credentials are set before the first deployment, so that deployment is expected to
        // create all three poller schedulers.
        setUpSystemProperties();

        installation.getServer().deployApplications(application);

        FakeGatewayServer server = installation.getServer();
        assertThat(server.getApisPollersManagerScheduler(), not(nullValue()));
        assertThat(server.getKeepAlivePollersManagerScheduler(), not(nullValue()));
        assertThat(server.getClientsPollersManagerScheduler(), not(nullValue()));
    }

    @Test
    public void initializeLazilyByAutoDiscovery() {
        // With no credentials, deploying app still creates the policy set deployment service, but
        // the platform pollers are not started.
        installation.getServer().deployApplications(application);

        assertThat(installation.getServer().platformPollersStarted(), is(false));
        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));
    }

    @Test
    public void noCredentialsNorAutoDiscoveryDoesNotInitializeGateway() {
        // Neither credentials nor the API application are present, so both the interaction
        // lifecycle and the policy set service stay null.
        installation.getServer().deployApplications(applicationNoApi);

        assertThat(installation.getServer().getPlatformInteractionLifecycle(), nullValue());
        assertThat(installation.getServer().getPolicySetDeploymentService(), nullValue());
    }

    @Test
    public void initializeGatewayUsingAutoDiscoveryAfterFirstApp() {
        installation.getServer().deployApplications(applicationNoApi);

        assertThat(installation.getServer().getPlatformInteractionLifecycle(), nullValue());
        assertThat(installation.getServer().getPolicySetDeploymentService(), nullValue());

        // A failed first attempt does not block initialisation: deploying app2 afterwards still
        // creates the policy set service.
        installation.getServer().deployApplications(application2);

        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));
    }

    @Test
    public void initializeGatewayUsingCredentialsAfterFirstApp() {
        installation.getServer().deployApplications(applicationNoApi);

        assertThat(installation.getServer().getPlatformInteractionLifecycle(), nullValue());
        assertThat(installation.getServer().getPolicySetDeploymentService(), nullValue());

        // Credentials set between deployments are picked up by the second deployment, which then
        // creates all three schedulers.
        setUpSystemProperties();

        installation.getServer().deployApplications(application2);

        FakeGatewayServer server = installation.getServer();
        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));
        assertThat(server.getApisPollersManagerScheduler(), not(nullValue()));
        assertThat(server.getKeepAlivePollersManagerScheduler(), not(nullValue()));
        assertThat(server.getClientsPollersManagerScheduler(), not(nullValue()));
    }

    @Test
    public void initializeGatewayUsingCredentials() {
        setUpSystemProperties();

        // Credentials alone are enough: even app3, which has no API, initialises the gateway, and
        // the platform client read from the rest client provider reports a connection.
        installation.getServer().deployApplications(applicationNoApi);

        FakeGatewayServer server = installation.getServer();
        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));
        assertThat(server.getApisPollersManagerScheduler(), not(nullValue()));
        assertThat(server.getKeepAlivePollersManagerScheduler(), not(nullValue()));
        assertThat(server.getClientsPollersManagerScheduler(), not(nullValue()));

        ApiPlatformClient client = new Inspector(restClientProvider()).read("client");
        assertThat(client.isConnected(), is(true));
    }

    @Test
    public void initializeGatewayApiPollerDisabled() {
        setUpSystemProperties();
        // Only the API poller is switched off here; assertApisPollerNotStarted still expects the
        // keep-alive and clients pollers to run.
        System.setProperty(POLL_POLICIES_ENABLED, "false");

        installation.getServer().deployApplications(application);

        assertApisPollerNotStarted();
    }

    @Test
    public void initializeGatewayKeepAlivePollerDisabled() {
        setUpSystemProperties();
        System.setProperty(API_KEEP_ALIVE_ENABLED, "false");

        installation.getServer().deployApplications(application);

        assertKeepPollerNotStarted();
    }

    @Test
    public void initializeGatewayClientsPollerDisabled() {
        setUpSystemProperties();
        System.setProperty(POLL_CLIENTS_ENABLED, "false");

        installation.getServer().deployApplications(application);

        assertClientsPollerNotStarted();
    }

    @Test
    public void hashedClientFactoryInitializedOnApiDeploy() {
        FakeGatewayServer server = installation.getServer();

        // The snapshots are null before any deployment, so their presence afterwards shows they
        // are created by deploying an API application.
        assertThat(server.getContractSnapshots(), nullValue());

        installation.getServer().deployApplications(application);

        ContractSnapshots contractSnapshots = server.getContractSnapshots();
        assertThat(contractSnapshots, not(nullValue()));

        // Inspector reads the private clientFactory field; the class is compared by simple name,
        // and with HASH_CLIENTS unset it must be HashedClientFactory.
        ClientFactory clientFactory = new Inspector(contractSnapshots).read("clientFactory");
        assertThat(clientFactory.getClass().getSimpleName(), is("HashedClientFactory"));
    }

    @Test
    public void defaultClientFactoryInitializedOnApiDeploy() {
        // With hashing turned off, the same deployment is expected to produce DefaultClientFactory
        // instead.
        System.setProperty(HASH_CLIENTS, "false");

        FakeGatewayServer server = installation.getServer();

        assertThat(server.getContractSnapshots(), nullValue());

        installation.getServer().deployApplications(application);

        ContractSnapshots contractSnapshots = server.getContractSnapshots();
        assertThat(contractSnapshots, not(nullValue()));

        ClientFactory clientFactory = new Inspector(contractSnapshots).read("clientFactory");
        assertThat(clientFactory.getClass().getSimpleName(), is("DefaultClientFactory"));
    }

    @Test
    public void initializeGatewayUsingCredentialsAfterFirstAppUsingAutoDiscovery() {
        // The first deployment initialises the gateway without credentials.
        installation.getServer().deployApplications(application);

        assertThat(installation.getServer().platformPollersStarted(), is(false));
        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));

        setUpSystemProperties();

        installation.getServer().deployApplications(application2);

        FakeGatewayServer server = installation.getServer();
        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));
        // Credentials supplied after that first initialisation do not create the schedulers: all
        // three stay null even after app2 is deployed.
        assertThat(server.getApisPollersManagerScheduler(), nullValue());
        assertThat(server.getKeepAlivePollersManagerScheduler(), nullValue());
        assertThat(server.getClientsPollersManagerScheduler(), nullValue());
    }

    /**
     * The arguments are in the order API poller, keep-alive poller, clients poller; each helper
     * sets exactly one of them to false.
     */
    private void assertApisPollerNotStarted() {
        assertPollerStarted(false, true, true);
    }

    private void assertClientsPollerNotStarted() {
        assertPollerStarted(true, true, false);
    }

    private void assertKeepPollerNotStarted() {
        assertPollerStarted(true, false, true);
    }

    /**
     * Also asserts that the policy set service exists and that the platform client is connected,
     * so switching off one poller must not stop the platform connection.
     */
    private void assertPollerStarted(boolean apiPoller, boolean keepAlivePoller, boolean clientsPoller) {
        FakeGatewayServer server = installation.getServer();
        assertThat(installation.getServer().getPolicySetDeploymentService(), not(nullValue()));
        assertThat(server.apiPollerStarted(), is(apiPoller));
        assertThat(server.keepAlivePollerStarted(), is(keepAlivePoller));
        assertThat(server.clientsPollerStarted(), is(clientsPoller));

        ApiPlatformClient client = new Inspector(restClientProvider()).read("client");
        assertThat(client.isConnected(), is(true));
    }

    /**
     * base_uri points at the fake API server on apiPort under "/test"; cleanProperties removes all
     * three values after each test.
     */
    private void setUpSystemProperties() {
        System.setProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
        System.setProperty("anypoint.platform.client_id", "cc_client");
        System.setProperty("anypoint.platform.client_secret", "zFederate");
    }
}
