/*
 * Repeats the lazy-initialisation check on an installation built with encrypted properties. Here
 * the client id and secret are given as "![...]"-wrapped encrypted values, and the key is set as a
 * system property. Deploying one API application must create all three poller schedulers and leave
 * the platform client connected. The class has a single test, and its properties and the fake
 * model are cleared only after the class.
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
import com.garletia.mule.runtime.gw.reflection.Inspector;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

public class GatewayFastDeployInitializationWithEncryptionTestCase extends AbstractGatewayInitializationTestCase {

    /**
     * These encrypted values only work together with KEY below; setUpSystemProperties wraps them
     * before they are set as properties.
     */
    private static final String ENCRYPTED_CLIENT_ID = "+DwMuS131Rb4Oj5Pzcm+Ig==";
    private static final String ENCRYPTED_CLIENT_SECRET = "vmlG2d5CxqWofD8goKfKQt==";
    /**
     * This key is passed as anypoint.platform.encryption_key; if it changes, the two encrypted
     * constants above must be produced again with the new key.
     */
    private static final String KEY = "GatewayTeamKey00";

    private static Artifact app = ArtifactProvider.buildTestApplication("app", "poller/mule-config.xml");

    @Rule
    public RuleChain chain =
            RuleChain.outerRule(new FakeApiServerRule(apiPort.getNumber()))
                    .around(buildGatewayInstallation());

    /**
     * Cleanup runs once per class rather than per test, so any test added later would see the
     * properties left by an earlier one.
     */
    @AfterClass
    public static void tearDownClass(){
        FakeApiModel.fakeModel().clear();
        System.clearProperty("anypoint.platform.client_id");
        System.clearProperty("anypoint.platform.client_secret");
        System.clearProperty("anypoint.platform.base_uri");
        System.clearProperty("anypoint.platform.encryption_key");
    }

    private FakeGatewayInstallation buildGatewayInstallation() {
        installation =  FakeGatewayInstallation
                .builder()
                .disabled()
                .withEncryptedProperties()
                .build();
        return installation;
    }

    @Test
    public void injectPropertiesLazilyWithEncryption() {
        setUpSystemProperties();

        installation.getServer().deployApplications(app);

        FakeGatewayServer server = installation.getServer();
        assertThat(server.getApisPollersManagerScheduler(), not(nullValue()));
        assertThat(server.getKeepAlivePollersManagerScheduler(), not(nullValue()));
        assertThat(server.getClientsPollersManagerScheduler(), not(nullValue()));

        // Beyond the schedulers, the connected platform client shows that the deployment used the
        // credentials that were supplied only in encrypted form.
        ApiPlatformClient client = new Inspector(restClientProvider()).read("client");
        assertThat(client.isConnected(), is(true));
    }

    private void setUpSystemProperties() {
        System.setProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
        // Values wrapped in "![...]" are decrypted with the configured encryption key
        System.setProperty("anypoint.platform.client_id", "![" + ENCRYPTED_CLIENT_ID + "]");
        System.setProperty("anypoint.platform.client_secret", "![" + ENCRYPTED_CLIENT_SECRET + "]");
        // The key is set in the same step as the wrapped values, so it is already present when the
        // deployment reads them.
        System.setProperty("anypoint.platform.encryption_key", KEY);
    }
}
