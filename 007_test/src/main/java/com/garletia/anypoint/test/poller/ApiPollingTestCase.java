/*
 * Tests how a gateway with a disabled gatekeeper downloads policy templates while polling a fake
 * platform. Each test attaches policies to a fake API, then probes the app endpoint until the
 * policy payload shows up in the response. It also counts getPolicyTemplate calls on the fake
 * server. Two extra HTTP servers serve the template jar and its YAML spec, and some tests swap
 * their responses for 500 errors or an invalid spec. The ports, a policy poll frequency of 2, the
 * platform URI and both file servers live for the whole class. The fake API server and the gateway
 * installation are rebuilt for every test, server first. setUp registers the template and the
 * default responses before each test body sets policies.
 */
package com.garletia.anypoint.test.poller;

import static com.google.common.collect.ImmutableMap.of;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tests.infrastructure.CountProber.descriptiveCountProber;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiServer.getCalls;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;
import static org.junit.rules.RuleChain.outerRule;

import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.impl.SimpleHttpServerResponse;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplate;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tests.rules.HttpServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;

import java.io.File;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class ApiPollingTestCase extends AbstractMuleTestCase {

    private static final String GROUP_ID = "groupId";
    private static final String ASSET_ID = "assetId";
    private static final String VERSION = "1.0.0";
    private static final FakePolicyTemplateKey TEMPLATE_KEY =
        new FakePolicyTemplateKey(GROUP_ID, ASSET_ID, VERSION);
    /**
     * Declared before platformDefaultUri, whose static initializer reads this port's number.
     * Putting that declaration first would read a null field.
     */
    private static DynamicPort apiPort = new DynamicPort("apiPort");
    private static DynamicPort port = new DynamicPort("port");
    private static SystemProperty platformDefaultUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    private static HttpServerRule jarHttpServerRule = new HttpServerRule("jarExternalServerPort");
    private static HttpServerRule yamlHttpServerRule = new HttpServerRule("yamlExternalServerPort");

    private static SystemProperty pollingFreq = new SystemProperty("anypoint.platform.poll_policies_freq", "2");
    private static Artifact
        application =
        buildTestApplication("app", "client/policy-polling-mule-config.xml");

    /**
     * Applied once per class, outer to inner in the listed order, so the ports and properties are
     * set before the two HTTP servers start.
     */
    @ClassRule
    public static RuleChain
        staticChain =
        outerRule(apiPort).around(port).around(pollingFreq).around(platformDefaultUri).around(jarHttpServerRule).around(yamlHttpServerRule);


    /**
     * Registers the API identified by API_KEY on the fake server at apiPort. A new rule is built
     * for every test instance.
     */
    private FakeApiServerRule
        apiServerRule =
        FakeApiServerRule.builder(apiPort.getNumber()).withApis(API_KEY).build();
    private FakeGatewayInstallation
        installation =
        FakeGatewayInstallation.builder().withApplications(application).gateKeeperDisabled().build();
    /**
     * The fake server wraps the installation, so it is up before the gateway starts polling and is
     * still up while the gateway shuts down.
     */
    @Rule
    public RuleChain chain = outerRule(apiServerRule).around(installation);
    /**
     * Request to /request on the shared port. The tests read the applied policies' payloads from
     * its response body.
     */
    private HttpRequest request = request(port.getNumber(), "/request");
    private FakeApi api;
    private ApiService apiService;

    /**
     * Template metadata whose jar and YAML URLs point at the two HTTP server rules. It is called
     * from setUp, when the class rules have already started both servers.
     */
    private static FakePolicyTemplate newTemplate() {
        return new FakePolicyTemplate(GROUP_ID, ASSET_ID,
                                      VERSION,
                                      "http://localhost:" + jarHttpServerRule
                                          .getHttpServer().getPort() + "/jar",
                                      "http://localhost:" + yamlHttpServerRule
                                          .getHttpServer().getPort() + "/yaml");
    }

    private static SimpleHttpServerResponse buildTemplateJarResponse() {
        // Builds a policy template artifact from client/policy-template.xml under the same group,
        // asset and version as TEMPLATE_KEY. That way the served jar matches the metadata from
        // newTemplate().
        final PolicyTemplateKey
            templateKey =
            new PolicyTemplateKey(GROUP_ID, ASSET_ID, VERSION);
        final Artifact
            policyTemplate =
            buildTestPolicyTemplate(templateKey, "client/policy-template.xml");
        return SimpleHttpServerResponse
            .builder()
            .body(policyTemplate.getJarFile())
            .addHeader("Content-Disposition", "attachment; filename=test.jar")
            .addHeader("Content-Type", "application/zip").build();
    }

    private static SimpleHttpServerResponse buildTemplateYamlResponse(String yamlLocation) {
        // getResource returns null for a location that is not on the classpath, which makes this
        // line throw NullPointerException.
        final File
            yamlFile =
            new File(ApiPollingTestCase.class.getResource(yamlLocation).getFile());
        return SimpleHttpServerResponse
            .builder()
            .body(yamlFile)
            .addHeader("Content-Disposition", "attachment; filename=test.jar")
            .addHeader("Content-Type", "application/zip").build();
    }

    @Before
    public void setUp() {
        // Runs before every test and restores the default jar and YAML responses, because some
        // tests replace them with 500 errors.
        fakeModel().addPolicyTemplates(newTemplate());
        jarHttpServerRule.getHttpServer().setResponse(buildTemplateJarResponse());
        yamlHttpServerRule.getHttpServer().setResponse(buildTemplateYamlResponse("/specs/client-id-enforcement.yaml"));
        // Tests attach policies to the fake API with id 1. apiService exposes the installed
        // gateway's tracked API state.
        api = fakeModel().getApi(1L);
        apiService = installation.getServer().getApiService();
    }

    @Test
    public void policiesAreDownloaded() {
        // A single policy whose config is payload=Payload; the response body is expected to equal
        // that value.
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, of("payload", "Payload")));
        probe(() -> {
            assertThat(request.get().asString(), is("Payload"));
            // getCalls counts requests to the fake server's getPolicyTemplate endpoint. A count of
            // 1 means the template metadata was fetched once.
            assertThat(getCalls("getPolicyTemplate"), is(1));
        });
    }

    @Test
    public void templateIsDownloadedOnceForMultiplePolicies() {
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY,
                                       of("payload", "AnotherPayload")),
                        new FakePolicy(2, TEMPLATE_KEY, of("payload", "Payload")));
        // The expected body puts policy 2's "Payload" before policy 1's "AnotherPayload". A single
        // getPolicyTemplate call shows that the shared TEMPLATE_KEY template served both policies.
        // The count of 200 is above the default of 100 used by probe(Runnable).
        probe(200, () -> {
            assertThat(request.get().asString(), is("PayloadAnotherPayload"));
            assertThat(getCalls("getPolicyTemplate"), is(1));
        });
    }

    @Test
    public void templateJarCanNotBeDownloaded() {
        // With the jar server answering 500, the policy is not applied. The body stays empty and
        // exactly one entry appears under failed-policies.
        jarHttpServerRule.getHttpServer().setResponse(SimpleHttpServerResponse
                                                          .builder()
                                                          .statusCode(500)
                                                          .build());
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, of("payload", "Payload")));
        probe(() -> {
            assertThat(request.get().asString(), isEmptyString());
            assertThat(new File(PolicyFolders.getPoliciesFolder(), "failed-policies").listFiles(), arrayWithSize(1));
            assertThat(getCalls("getPolicyTemplate"), is(1));
        });
    }

    @Test
    public void templateYamlCanNotBeDownloaded() {
        // A YAML failure on its own still lets the policy apply, and the failed-policies folder
        // does not exist afterwards.
        yamlHttpServerRule.getHttpServer().setResponse(SimpleHttpServerResponse
                .builder()
                .statusCode(500)
                .build());
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, of("payload", "Payload")));
        probe(() -> {
            assertThat(request.get().asString(), is("Payload"));
            assertThat(new File(PolicyFolders.getPoliciesFolder(), "failed-policies").exists(), is(false));
            assertThat(getCalls("getPolicyTemplate"), is(1));
        });
    }

    @Test
    public void templateYamlDownloadedButInvalid() {
        // Serves /specs/invalid.yaml instead of the valid spec; the payload is still expected in
        // the response.
        yamlHttpServerRule.getHttpServer().setResponse(buildTemplateYamlResponse("/specs/invalid.yaml"));
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, of("payload", "Payload")));
        probe(() -> {
            assertThat(request.get().asString(), is("Payload"));
            assertThat(getCalls("getPolicyTemplate"), is(1));
        });
    }

    @Test
    public void templateJarDownloadRetriedWhenItFails() {
        jarHttpServerRule.getHttpServer().setResponse(SimpleHttpServerResponse
                .builder()
                .statusCode(500)
                .build());
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, of("payload", "Payload")));
        probe(() -> {
            assertThat(request.get().asString(), isEmptyString());
            assertThat(new File(PolicyFolders.getPoliciesFolder(), "failed-policies").listFiles(), arrayWithSize(1));
            assertThat(getCalls("getPolicyTemplate"), is(1));
        });
        // The jar response is restored mid-test. The second probe, with a count of 500, passes
        // only after a later poll downloads the template again.
        jarHttpServerRule.getHttpServer().setResponse(buildTemplateJarResponse());
        probe(500, () -> assertThat(request.get().asString(), is("Payload")));
    }

    @Test
    public void apiEntityTagIsUpdatedWhenApiPolled() {
        // The entity tag is captured before the policies change. The probe then waits until the
        // tracked tag differs from this value.
        final String entityTag = apiService.get(API_KEY).get().getTrackingInfo().getApiEntityTag();
        api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, of("payload", "Payload")));
        probe(() -> assertThat(apiService.get(API_KEY).get().getTrackingInfo().getApiEntityTag(), not(is(entityTag))));
    }

    /**
     * Hands the assertions to descriptiveCountProber with a count of 100 rather than running them
     * once.
     */
    public void probe(Runnable runnable) {
        descriptiveCountProber(100, runnable);
    }

    /**
     * Same as the one-argument overload, but with a count chosen by the caller, such as 200 or
     * 500.
     */
    public void probe(int times, Runnable runnable) {
        descriptiveCountProber(times, runnable);
    }
}
