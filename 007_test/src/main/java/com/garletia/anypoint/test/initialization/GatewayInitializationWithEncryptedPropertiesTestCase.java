/*
 * Checks that when an encryption key is set, a gateway installed with encrypted properties can
 * still create a connected platform client. setupEncryptionKey runs before any instance is
 * created, so the key is already set when the rule chain builds and starts the installation. The
 * chain sets the base URI, starts the fake API server and runs the installation. The test deploys
 * an app, reads the provider's client through Inspector and expects it to be connected.
 * tearDownClass clears the fake model and removes the key so other classes run without it.
 */
package com.garletia.anypoint.test.initialization;

import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation.builder;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static org.hamcrest.core.Is.is;

import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.rule.SystemProperty;

public class GatewayInitializationWithEncryptedPropertiesTestCase extends AbstractGatewayInitializationTestCase {

    /**
     * Value put in the encryption key property; the installation's encrypted properties are
     * expected to be readable with it.
     */
    private static final String KEY = "GatewayTeamKey00";

    private static final String ENCRYPTION_SYSTEM_PROPERTY = "anypoint.platform.encryption_key";

    private SystemProperty platformUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

    /**
     * Built as a field initializer, so buildGatewayInstallation runs during construction, after
     * the BeforeClass key setup.
     */
    @Rule
    public RuleChain chain = RuleChain.outerRule(platformUri)
                                      .around(new FakeApiServerRule(apiPort.getNumber()))
                                      .around(buildGatewayInstallation());

    @AfterClass
    public static void tearDownClass() {
        fakeModel().clear();
        System.clearProperty(ENCRYPTION_SYSTEM_PROPERTY);
    }

    @BeforeClass
    public static void setupEncryptionKey() {
        System.setProperty(ENCRYPTION_SYSTEM_PROPERTY, KEY);
    }

    /**
     * Assigns the inherited installation field that the test and base class use, and returns it so
     * it can serve as the innermost rule.
     */
    protected FakeGatewayInstallation buildGatewayInstallation() {
        installation = builder().withEncryptedProperties().build();
        return installation;
    }

    @Test
    public void initializeGatewayWithEncryptionKey() {
        final Artifact app = buildTestApplication("app", "poller/mule-config.xml");
        // Deploying the app triggers gateway initialization, which creates the platform client
        // checked next.
        installation.getServer().deployApplications(app);
        // client should be correctly created
        final ApiPlatformClient client = new Inspector(restClientProvider()).read("client");
        Assert.assertThat(client.isConnected(), is(true));
    }


}
