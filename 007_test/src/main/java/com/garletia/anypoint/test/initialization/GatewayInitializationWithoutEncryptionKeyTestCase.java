/*
 * Checks that without an encryption key, a gateway installed with encrypted properties ends up
 * with a platform client that is not connected. clearProperties runs before any instance is
 * created, so the rule chain builds and starts the installation with no key set. The chain sets
 * the base URI, starts the fake API server and runs the installation. The test deploys an app,
 * reads the provider's client through Inspector and expects it to be disconnected; tearDownClass
 * clears the fake model.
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

public class GatewayInitializationWithoutEncryptionKeyTestCase extends AbstractGatewayInitializationTestCase {

    private SystemProperty platformUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

    /**
     * Built as a field initializer, so buildGatewayInstallation runs during construction, after
     * the BeforeClass step has removed the key.
     */
    @Rule
    public RuleChain chain = RuleChain.outerRule(platformUri)
                                      .around(new FakeApiServerRule(apiPort.getNumber()))
                                      .around(buildGatewayInstallation());

    @AfterClass
    public static void tearDownClass() {
        fakeModel().clear();
    }

    @BeforeClass
    public static void clearProperties() {
        // Clearing before the class runs means a key left set by another test class in the same
        // JVM cannot make the client connect.
        System.clearProperty("anypoint.platform.encryption_key");
    }

    private FakeGatewayInstallation buildGatewayInstallation() {
        // Uses the same encrypted properties as the keyed test, so the missing key is the only
        // difference in setup.
        installation = builder().withEncryptedProperties().build();
        return installation;
    }

    @Test
    public void initializeGatewayWithoutEncryptionKey() {
        final Artifact app = buildTestApplication("app", "poller/mule-config.xml");
        // Deploying the app starts gateway initialization, which tries to create the platform
        // client.
        installation.getServer().deployApplications(app);
        // client shouldn't be correctly created
        final ApiPlatformClient client = new Inspector(restClientProvider()).read("client");
        Assert.assertThat(client.isConnected(), is(false));
    }


}
