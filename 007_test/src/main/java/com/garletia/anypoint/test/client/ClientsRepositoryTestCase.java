/*
 * Checks that an app deployed on a fake gateway, packaged with the clients-repository plugin,
 * looks up client ids among the clients a fake API server publishes. Class rules reserve two ports
 * and set the platform base URI property. Per-test rules start the fake API server before the
 * installation deploys. setUp seeds two clients into the shared fake model and tearDown clears it.
 * Each test calls the app's /endpoint with an id query parameter and compares the text reply.
 */
package com.garletia.anypoint.test.client;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.http.impl.ApacheHttpRequest;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.client.Client;

import org.apache.maven.model.Dependency;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class ClientsRepositoryTestCase extends AbstractMuleTestCase {

    private static DynamicPort apiPort = new DynamicPort("apiPort");
    private static DynamicPort port = new DynamicPort("port");
    /**
     * Points the platform base URI at apiPort, the port the fake API server is built on, so the
     * deployed app queries the fake server.
     */
    private static SystemProperty platformDefaultUri =
            new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

    /**
     * Built once per class, with the clients-repository plugin added as a dependency of the app.
     */
    private static Artifact application =
            ArtifactProvider.buildTestApplication("app", "client/app-with-clients-repository.xml", clientsRepositoryDependency());
    /**
     * An instance field, so JUnit builds a fresh server rule for each test;
     * platformDownResolvesToInvalidClient can stop it without affecting the other test.
     */
    private FakeApiServerRule apiServerRule =
            FakeApiServerRule.builder(apiPort.getNumber()).withApis(PolicyTestValuesConstants.API_KEY).build();

    /**
     * Outermost first: both ports are reserved before the base URI property is set, and the rules
     * unwind in reverse after the class.
     */
    @ClassRule
    public static RuleChain staticChain = RuleChain.outerRule(apiPort)
            .around(port)
            .around(platformDefaultUri);

    /**
     * Wrapped inside apiServerRule by ruleChain, so the fake platform is already up when the app
     * deploys and outlives it on shutdown.
     */
    private FakeGatewayInstallation installation = FakeGatewayInstallation.builder()
            .withApplications(application)
            .gateKeeperDisabled()
            .build();

    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(apiServerRule).around(installation);

    private Client client1;

    private Client client2;

    @Before
    public void setUp() {
        createClients();
        // Both clients are registered under 1L; toDto passes on only id and secret.
        FakeApiModel.fakeModel().setClients(1L, toDto(client1), toDto(client2));
    }

    @After
    public void tearDown() {
        // The model is a shared singleton, so clearing it keeps these clients out of later tests.
        FakeApiModel.fakeModel().clear();
    }

    @Test
    public void clientsRepositoryGetsInjectedToExtensionInApp() {
        HttpResponse responseClient1 = request().withQueryParam("id", "client1").get();
        HttpResponse responseClient2 = request().withQueryParam("id", "client2").get();
        // An id absent from the model comes back as the app's invalid-client text rather than a
        // client id.
        HttpResponse responseInvalidClient = request().withQueryParam("id", "invalidClient").get();

        MatcherAssert.assertThat(responseClient1.asString(), Matchers.is("client1"));
        MatcherAssert.assertThat(responseClient2.asString(), Matchers.is("client2"));
        MatcherAssert.assertThat(responseInvalidClient.asString(), Matchers.is("Invalid client with id 'invalidClient'."));
    }

    @Test
    public void platformDownResolvesToInvalidClient() {
        // With the fake platform stopped, a registered id gets the same invalid-client reply as an
        // unknown one.
        apiServerRule.stop();
        HttpResponse responseClient1 = request().withQueryParam("id", "client1").get();
        MatcherAssert.assertThat(responseClient1.asString(), Matchers.containsString("Invalid client with id 'client1'."));
    }

    private void createClients() {
        client1 = Client.builder()
                .withId("client1")
                .withSecret("client1-secret")
                .withName("name1")
                .build();

        client2 = Client.builder()
                .withId("client2")
                .withSecret("client2-secret")
                .withName("name2")
                .build();
    }

    /**
     * Copies only id and secret; the client's name is dropped.
     */
    private FakeApiClient toDto(Client client) {
        return FakeApiClient.builder()
                .withId(client.id())
                .withSecret(client.secret())
                .build();
    }

    private ApacheHttpRequest request() {
        return ApacheHttpRequest.request(port.getNumber(), "/endpoint");
    }

    /**
     * Maven coordinates with the mule-plugin classifier; buildTestApplication receives them so the
     * app packages the extension.
     */
    public static Dependency clientsRepositoryDependency() {
        Dependency dependency = new Dependency();
        dependency.setGroupId("com.garletia.anypoint.tita.artifact");
        dependency.setArtifactId("clients-repository-extension");
        dependency.setVersion("1.4.2");
        dependency.setClassifier("mule-plugin");
        return dependency;
    }
}
