/*
 * Checks API tracking on a fake single gateway: each test configures the shared FakeApiModel
 * (resource status and validity, APIs, policies, tiers, clients), deploys the single-API
 * application and then calls probe until assertions on ApiService tracking info and
 * ApiTrackingService lists hold. Static rules start a fake API server on apiPort and point the
 * platform base URI at it, while per-test rules set the polling properties and start a fresh
 * installation. setUp reads apiService from that installation, so the rule chain must already have
 * started it, and tearDown clears the fake model so state set by one test does not reach the next.
 */
package com.garletia.anypoint.test.track;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.Assert.assertThat;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.http.impl.ApacheHttpRequest;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.CountProber;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeLimit;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey;
import com.garletia.anypoint.tests.infrastructure.model.FakeSla;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.model.NoTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.util.Collections;
import java.util.Random;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class ApiTrackingTestCase extends AbstractMuleTestCase {

  /**
   * Payload of the policy definition handed to the installation at build time; it differs from the
   * "Payload" of the platform policy so a response shows which of the two was applied.
   */
  private static final String STORED_POLICY_PAYLOAD = "storedPolicyPayload";

  private static DynamicPort apiPort = new DynamicPort("apiPort");
  /**
   * Shares apiPort's number so the fake server listens where platformUri sends the gateway's
   * platform calls.
   */
  private static FakeApiServerRule fakeApiServerRule = new FakeApiServerRule(apiPort.getNumber());

  private static SystemProperty platformUri =
      new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

  private static DynamicPort port = new DynamicPort("port");
  /**
   * Frequencies of 2 and disabled backoff keep keep-alive polling and initialization retries
   * frequent enough for recovery tests to succeed within probe's iteration counts.
   */
  private static SystemProperty keepAlivePolling = new SystemProperty("anypoint.platform.api_keep_alive_freq", "2");
  private static SystemProperty initRetryFreq = new SystemProperty("anypoint.platform.initialization_retry_freq", "2");
  private static SystemProperty backoff = new SystemProperty("anypoint.platform.backoff", "false");

  private static Artifact application = ArtifactProvider.buildTestApplication("app", "poller/mule-config-single-api.xml");
  /**
   * Instance field, so each test gets a fresh installation; it starts with policy definition "1"
   * on API_KEY whose configured payload is STORED_POLICY_PAYLOAD, and the gatekeeper is disabled.
   */
  private FakeGatewayInstallation installation = FakeGatewayInstallation.builder()
      .withPolicyTemplates(ArtifactProvider
          .buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
      .withPolicyDefinitions(
                             new PolicyDefinition("1", POLICY_TEMPLATE_KEY, API_KEY, Collections.emptyList(),
                                                  1, new PolicyConfiguration(
                                                      ImmutableSortedMap.of("payload", STORED_POLICY_PAYLOAD))))
      .gateKeeperDisabled().build();


  /**
   * Outer rules wrap inner ones, so the port exists before the fake server starts and the base URI
   * property is set around every test in the class.
   */
  @ClassRule
  public static RuleChain staticChain = RuleChain
      .outerRule(apiPort)
      .around(fakeApiServerRule)
      .around(platformUri);

  /**
   * Installation is innermost, so the port and all three polling properties are already set when
   * the gateway starts.
   */
  @Rule
  public RuleChain chain = RuleChain
      .outerRule(port)
      .around(keepAlivePolling)
      .around(initRetryFreq)
      .around(backoff)
      .around(installation);

  private FakePolicy policy;
  private ApiService apiService;
  /**
   * Calls the deployed application's /api/main endpoint on the gateway port; the response body
   * reveals which policy ran.
   */
  private HttpRequest request = ApacheHttpRequest.request(port.getNumber(), "/api/main");
  private MapDBContractRepository repository;

  @Before
  public void setUp() {
    policy = new FakePolicy(1, FakePolicyTemplateKey.from(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY), 1,
                            ImmutableMap.of("payload", "Payload"));
    apiService = installation.getServer().getApiService();
    repository = new MapDBContractRepository();
    repository.dispose();

    // stored apiContract that's not present in apiService
    repository.store(API_KEY_2, Collections.emptyList());
    assertThat(repository.contains(API_KEY_2), is(true));

    // Default fake platform behaviour is a 200 with a valid API resource, so tracking succeeds
    // unless a test overrides these values before deploying.
    FakeApiModel.fakeModel().setGetApiResourceStatus(200);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(true);
  }

  @After
  public void tearDown() {
    // fakeModel() is a static accessor, so without clearing, APIs, clients and statuses would
    // carry into later tests.
    FakeApiModel.fakeModel().clear();
  }

  @Test
  public void apiIsTrackedWhenDeployed() {
    FakeApiModel.fakeModel().createApi(1L, "InstanceApi", "v1", "Api", "1.0");

    installation.getServer().deployApplications(application);

    probe(this::assertApiTracked);
  }

  @Test
  public void apiIsNotTrackedIfRequestFails() {
    // No API is created and the resource call returns 500, so the API is expected to land in the
    // failed tracking list.
    FakeApiModel.fakeModel().setGetApiResourceStatus(500);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(false);

    installation.getServer().deployApplications(application);

    probe(this::assertApiTrackingFailed);
  }

  @Test
  public void apiIsEventuallyTrackedAfterFirstAttemptFailed() {
    FakeApiModel.fakeModel().createApi(1L, "InstanceApi", "v1", "Api", "1.0");
    FakeApiModel.fakeModel().setGetApiResourceStatus(500);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(false);

    installation.getServer().deployApplications(application);

    // Tracking must first be seen as failed; switching the fake model to 200 afterwards shows that
    // a later retry moves the API from the failed list to the tracked list.
    probe(this::assertApiTrackingFailed);

    FakeApiModel.fakeModel().setGetApiResourceStatus(200);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(true);

    probe(this::assertApiTracked);
  }

  @Test
  public void policiesFromTrackingResponseAreDeployedToApi() {
    FakeApi api = FakeApiModel.fakeModel().createApi(1L, "InstanceApi", "1.0", "Api");
    api.addPolicy(policy);
    installation.getServer().deployApplications(application);

    // "Payload" comes from the FakePolicy added to the platform API, proving it replaced the
    // stored policy whose payload differs.
    probe(() -> {
      HttpResponse response = request.get();

      assertThat(response.statusCode(), is(200));
      assertThat(response.asString(), is("Payload"));
    });
  }

  @Test
  public void policiesFromFileSystemAreDeployedAfterFailedTracking() {
    // With tracking failed, the expected body is STORED_POLICY_PAYLOAD, meaning the policy
    // definition given to the installation at build time is the one applied.
    FakeApiModel.fakeModel().setGetApiResourceStatus(500);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(false);
    installation.getServer().deployApplications(application);

    probe(() -> {
      assertThat(request.get().asString(), is(STORED_POLICY_PAYLOAD));
    });
  }

  @Test
  public void tiersFromApiResponseAreGivenToContractsService() {
    // API_KEY.id() makes the fake API the one the application's API key refers to, so its tiers
    // reach the contracts repository under API_KEY.
    FakeApi api = FakeApiModel.fakeModel().createApi(API_KEY.id(), "InstanceApi", "1.0", "Api", "1.0");
    api.setTiers(new FakeSla(1, new FakeLimit(1, 100000L)));
    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiTracked();
      // A single tier yields an SLA entry for API_KEY, while no contracts entry exists because no
      // clients were set on the API.
      assertThat(repository.containsSla(API_KEY), is(true));
      assertThat(repository.contains(API_KEY), is(false));
    });
  }

  @Test
  public void apiWithContractsIsTrackedWithContractsEntityTag() {
    FakeApi api = FakeApiModel.fakeModel().createApi(API_KEY.id(), "InstanceApi", "1.0", "Api", "1.0");
    createApiContract(api);

    installation.getServer().deployApplications(application);
    // Starts contract tracking for API_KEY explicitly after deployment, so the contracts entity
    // tag can be filled from the clients set above.
    installation.getServer().getContractService().track(PolicyTestValuesConstants.API_KEY, "");

    // 300 iterations instead of the default 50 give contract polling time to set the contracts
    // entity tag.
    probe(300, () -> {
      assertApiTracked();
      TrackingInfo trackingInfo = apiService.get(API_KEY).get().getTrackingInfo();
      assertThat(trackingInfo.getContractsEntityTag(), not(nullValue()));
    });
  }

  @Test
  public void emptyTiersAreGivenToContractsService() {
    FakeApi api = FakeApiModel.fakeModel().createApi(API_KEY.id(), "InstanceApi", "1.0", "Api", "1.0");
    // An empty tier array must still produce an SLA entry for API_KEY, the same as a non-empty
    // one.
    api.setTiers(new FakeSla[0]);
    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiTracked();
      assertThat(repository.containsSla(API_KEY), is(true));
      assertThat(repository.contains(API_KEY), is(false));
    });
  }

  @Test
  public void apiTrackedAfterRestClientInitRecovers() {
    FakeApiModel.fakeModel().createApi(1L, "InstanceApi", "v1", "Api", "1.0");
    // Platform login answers 404 so REST client initialization fails; switching it to 200 after
    // deployment lets the retry at initialization_retry_freq succeed within 300 probe iterations.
    FakeApiModel.fakeModel().setPlatformLoginStatus(HttpConstants.HttpStatus.NOT_FOUND.getStatusCode());
    installation.getServer().deployApplications(application);

    FakeApiModel.fakeModel().setPlatformLoginStatus(HttpConstants.HttpStatus.OK.getStatusCode());
    probe(300, this::assertApiTracked);
  }

  @Test
  public void pollingClientsKeepsApiEntityTag() {
    FakeApi api = FakeApiModel.fakeModel().createApi(1L, "InstanceApi", "v1", "Api", "1.0");
    installation.getServer().deployApplications(application);
    probe(this::assertApiTracked);
    // Captured after the first successful tracking; adding contracts later must leave this API
    // entity tag unchanged.
    String previousApiEntityTag = apiService.get(API_KEY).get().getTrackingInfo().getApiEntityTag();

    createApiContract(api);
    installation.getServer().getContractService().track(PolicyTestValuesConstants.API_KEY, "");

    probe(300, () -> {
      assertApiTracked();
      TrackingInfo trackingInfo = apiService.get(API_KEY).get().getTrackingInfo();
      assertThat(trackingInfo.getApiEntityTag(), is(previousApiEntityTag));
      assertThat(trackingInfo.getContractsEntityTag(), not(nullValue()));
    });
  }

  @Test
  public void newPolicyAddedKeepsContractsEntityTag() {
    FakeApi api = FakeApiModel.fakeModel().createApi(API_KEY.id(), "InstanceApi", "v1", "Api", "1.0");
    installation.getServer().deployApplications(application);

    createApiContract(api);
    installation.getServer().getContractService().track(PolicyTestValuesConstants.API_KEY, "");

    // One-element arrays let the probe lambda, which can only capture effectively final locals,
    // hand back the tags seen on its last passing run.
    String[] previousApiEntityTag = new String[1];
    String[] previousContractsEntityTag = new String[1];

    probe(300, () -> {
      assertApiTracked();
      TrackingInfo trackingInfo = apiService.get(API_KEY).get().getTrackingInfo();
      assertThat(trackingInfo.getContractsEntityTag(), not(nullValue()));
      previousApiEntityTag[0] = trackingInfo.getApiEntityTag();
      previousContractsEntityTag[0] = trackingInfo.getContractsEntityTag();
    });

    // we change an api prop but since contracts haven't changed, the contract entity tag shouldn't either
    api.setTiers(new FakeSla(1, new FakeLimit(1, 100000L)));
    // After the tier change the API entity tag must differ from the captured one while the
    // contracts tag stays equal; 600 iterations allow for the next keep-alive poll.
    probe(600, () -> {
      TrackingInfo trackingInfo = apiService.get(API_KEY).get().getTrackingInfo();
      assertThat(trackingInfo.getApiEntityTag(), not(previousApiEntityTag[0]));
      assertThat(trackingInfo.getContractsEntityTag(), is(previousContractsEntityTag[0]));
    });
  }

  /**
   * Needs exactly one tracked API, equal to API_KEY, and an empty failed list, so it only fits
   * tests that deploy the single-API application; the name and version checked are "InstanceApi",
   * "Api" and "1.0".
   */
  private void assertApiTracked() {
    ApiTrackingService apiTrackingService = installation.getServer().getApiTrackingService();
    assertThat(apiService.get(API_KEY).isPresent(), is(true));

    TrackingInfo trackingInfo = apiService.get(API_KEY).get().getTrackingInfo();
    assertThat(trackingInfo, instanceOf(ApiTrackingInfo.class));
    assertThat(trackingInfo.getInstanceName(), is("InstanceApi"));
    assertThat(trackingInfo.getExchangeAssetName(), is("Api"));
    assertThat(trackingInfo.getVersion(), is("1.0"));
    assertThat(trackingInfo.getApiEntityTag(), not(nullValue()));
    assertThat(trackingInfo.isFailedTracking(), is(false));
    assertThat(trackingInfo.isTracked(), is(true));
    assertThat(apiTrackingService.getTrackedApis(), hasSize(1));
    assertThat(apiTrackingService.getTrackedApis().get(0).getKey(), is(API_KEY));
    assertThat(apiTrackingService.getFailedTrackingApis(), empty());
  }

  /**
   * Mirror of assertApiTracked: the tracking info must equal NoTrackingInfo.trackingFailed(), no
   * API is tracked and API_KEY is the single failed entry.
   */
  private void assertApiTrackingFailed() {
    assertThat(apiService.get(API_KEY).get().getTrackingInfo(), is(NoTrackingInfo.trackingFailed()));
    ApiTrackingService apiTrackingService = installation.getServer().getApiTrackingService();
    assertThat(apiTrackingService.getTrackedApis(), empty());
    assertThat(apiTrackingService.getFailedTrackingApis(), hasSize(1));
    assertThat(apiTrackingService.getFailedTrackingApis().get(0).getKey(), is(API_KEY));
  }

  /**
   * Default of 50 iterations; tests waiting on contract polling, login recovery or a later
   * keep-alive poll pass 300 or 600 instead.
   */
  public void probe(Runnable assertion) {
    probe(50, assertion);
  }

  /**
   * Passes the iteration count and assertion to CountProber, which repeats the assertion up to
   * that many times so asynchronous tracking has time to complete.
   */
  public void probe(int iterations, Runnable assertion) {
    CountProber.descriptiveCountProber(iterations, assertion);
  }

  /**
   * Builds a client with random UUID credentials and organization, and tier, application and
   * contract ids taken from a time-seeded Random, then registers it through setClients as the fake
   * API's client, which gives contract tracking data to return.
   */
  private void createApiContract(FakeApi api) {
    Random random = new Random(System.currentTimeMillis());
    FakeApiClient client = FakeApiClient.builder()
        .withId(UUID.randomUUID().toString())
        .withSecret(UUID.randomUUID().toString())
        .withRootOrganizationId(UUID.randomUUID().toString())
        .withName("testClient")
        .withTierId(String.valueOf(random.nextInt()))
        .withApplicationId(String.valueOf(random.nextInt()))
        .addRedirectUri("urn:ietf:wg:oauth:2.0:oob")
        .addRedirectUri("urn:ietf:wg:oauth:2.0:oob:auto")
        .addRedirectUri("http://localhost:8080")
        .withContractId(String.valueOf(random.nextInt()))
        .build();
    FakeApiModel.fakeModel().setClients(api.getId(), client);
  }
}
