/*
 * Runs the API platform client against a local fake API server and checks parsed entities, status
 * codes and thrown exceptions. JUnit's Parameterized runner runs every test twice, once connecting
 * directly and once through the HTTP proxy server. Each test first seeds state, either in the
 * static model returned by FakeApiModel.fakeModel() or in the fixture APIs from the base class. It
 * then calls one client method and asserts on the result. Failure tests either make the fake model
 * return a bad status or body, or stop both servers partway through. Entity-tag tests make two
 * calls and pass the tag from the first response into the second.
 */
package com.garletia.anypoint.test.client;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.garletia.anypoint.tests.ExceptionChecker;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplate;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.client.exception.EntityUnparsingException;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.httpclient.connection.RestartableConnectionManager;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpClientConnectionManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class ApiPlatformClientTestCase extends ApiPlatformTestCase {

  /**
   * The getApiUsingInvalidIds test relies on the fake server having no API under this id, so that
   * getApi ends in NotFoundException.
   */
  private static final Long INVALID_ID = 10L;

  /**
   * Set once per run from a row of data(); when true, setUp and connectionManagerHandlesExceptions
   * build the client to go through httpProxyServer on localhost.
   */
  private final boolean proxyEnabled;

  public ApiPlatformClientTestCase(boolean proxyEnabled) {
    this.proxyEnabled = proxyEnabled;
  }

  @Parameterized.Parameters
  public static Collection<Object[]> data() {
    // Each one-element row is the argument list for one constructor call, so the whole class runs
    // twice: first with proxyEnabled false, then with true.
    return Arrays.asList(new Object[][] {{false}, {true}});
  }

  @Override
  @Before
  public void setUp() throws URISyntaxException {
    // The client is built only after super.setUp() has run, so the proxy port is read once the
    // base fixture is in place.
    super.setUp();
    this.client = proxyEnabled ? platformClient(LOCALHOST, httpProxyServer.getPort()) : platformClient();
  }

  @Test
  public void connectionManagerHandlesExceptions() {
    // The client is rebuilt the same way as in setUp. The Inspector then follows the dotted field
    // path client.httpClient.connManager through nested fields, so renaming any field on that path
    // breaks this test before the assertion runs.
    this.client = proxyEnabled ? platformClient(LOCALHOST, httpProxyServer.getPort()) : platformClient();

    HttpClientConnectionManager connectionManager =
        new Inspector(client).read("client.httpClient.connManager");

    assertThat(connectionManager, instanceOf(RestartableConnectionManager.class));
  }

  @Test
  public void activeApi() {
    // The assertion reads isActive on the fixture object rather than on the response, so the test
    // passes only if the fake server's handling of this call updated the shared model object.
    this.client.activateEndpoint(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                                 this.apiWithTiers.getId());
    assertThat(this.apiWithTiers.isActive(), is(true));
  }

  @Test
  public void activeApiUnexpectedError() {
    // The first call succeeds with 201 while the servers run. After stopServers the same call can
    // no longer connect in either mode, and the HttpConnectionException is expected to carry 503.
    assertThat(this.client.activateEndpoint(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                                            this.apiWithTiers.getId()).statusCode(), is(201));
    stopServers();
    ExceptionChecker.expect(HttpConnectionException.class,
                            () -> this.client.activateEndpoint(apiWithTiers.getOrganizationId(),
                                                               apiWithTiers.getEnvironmentId(), apiWithTiers.getId()),
                            (e) -> {
                              assertThat(e.statusCode(), is(503));
                            });
  }

  @Test(expected = NotFoundException.class)
  public void getApiUsingInvalidIds() {
    // A null second argument means no earlier entity tag is sent.
    this.client.getApi(new ApiKey(INVALID_ID), null);
  }

  @Test
  public void getValidApi() {

    // The id 1 is what assertPolicy later expects back as the string "1".
    FakePolicy fakePolicy = new FakePolicy(1, fakeTemplateKey(), 10, fakeResourcePointcuts(), configData(), POLICY_VERSION);

    // With these two tiers, assertSla expects two SLAs: the first flattens to two single tiers and
    // the second to one.
    apiWithTiers.addPolicy(fakePolicy)
        .setTiers(tier(), anotherTier());

    // entity() is cast because its static type is not ApiResponse. A null tag makes this a first
    // fetch, which assertApi requires to report hasUpdates true.
    ApiResponse response = (ApiResponse) this.client.getApi(PolicyTestValuesConstants.API_KEY, null).entity();

    // assertApi checks tracking info, the single policy and the SLAs, then returns that policy so
    // that only the configuration needs checking here.
    PolicyDefinition policy = assertApi(response);

    assertThat(policy.getConfigurationData().getConfiguration(), is(configData()));
  }

  @Test
  public void getValidApiWithMultipleConfig() {
    FakePolicy fakePolicy =
        new FakePolicy(1, fakeTemplateKey(), 10, fakeResourcePointcuts(), configDataWithMultipleConfiguration(), POLICY_VERSION);

    apiWithTiers.addPolicy(fakePolicy)
        .setTiers(tier(), anotherTier());

    ApiResponse response = (ApiResponse) this.client.getApi(PolicyTestValuesConstants.API_KEY, null).entity();

    PolicyDefinition policy = assertApi(response);
    // The configuration map holds a list under "configuration". The test expects its first element
    // to equal the "itemData" map of the first input entry, not the whole entry.
    assertThat((Map) ((List) policy.getConfigurationData().getConfiguration().get("configuration")).get(0),
               is(((Map) configDataWithMultipleConfiguration().get(0)).get("itemData")));
  }

  @Test
  public void getValidApiWithNullConfig() {
    FakePolicy fakePolicy = new FakePolicy(1, fakeTemplateKey(), 10, fakeResourcePointcuts(), null, POLICY_VERSION);

    apiWithTiers.addPolicy(fakePolicy).setTiers(tier(), anotherTier());

    ApiResponse response = (ApiResponse) this.client.getApi(PolicyTestValuesConstants.API_KEY, null).entity();

    PolicyDefinition policy = assertApi(response);

    // With null input, getConfiguration() must still return a map, otherwise the chained get would
    // throw. Only the "configuration" key is expected to hold null.
    assertThat(policy.getConfigurationData().getConfiguration().get("configuration"), is(nullValue()));
  }

  @Test
  public void getValidApiWithNoConfig() {

    // This uses the constructor with the extra category argument and an empty list as
    // configuration. The checks that follow match those of assertApi, assertPolicy and assertSla,
    // done inline.
    FakePolicy fakePolicy = new FakePolicy(1, fakeTemplateKey(), 10, fakeResourcePointcuts(), new ArrayList(), POLICY_VERSION,
                                           "vCategory");

    apiWithTiers.addPolicy(fakePolicy)
        .setTiers(tier(), anotherTier());

    ApiResponse response = (ApiResponse) this.client.getApi(PolicyTestValuesConstants.API_KEY, null).entity();

    assertThat(response.hasUpdates(), is(true));
    assertThat(response.getTrackingInfo(), not(nullValue()));
    assertThat(response.getTrackingInfo().isTracked(), is(true));
    assertThat(response.getTrackingInfo().getInstanceName(), is("v1"));
    assertThat(response.getTrackingInfo().getExchangeAssetName(), is("API1"));
    assertThat(response.getTrackingInfo().getVersion(), is("1.1.1"));
    assertThat(response.getTrackingInfo().getApiEntityTag(), not(nullValue()));
    assertThat(response.getPolicySet().isFromPlatform(), is(true));

    assertThat(response.getPolicySet().getPolicyDefinitions(), hasSize(1));

    PolicyDefinition policy = response.getPolicySet().getPolicyDefinitions().get(0);

    assertThat(policy.getId(), is("1"));
    assertThat(policy.getOrder(), is(101));
    assertThat(policy.getTemplateKey().getAssetId(), is(fakeTemplateKey().getAssetId()));
    assertThat(policy.getTemplateKey().getGroupId(), is(fakeTemplateKey().getGroupId()));
    assertThat(policy.getTemplateKey().getVersion(), is(fakeTemplateKey().getAssetVersion()));

    assertThat(policy.getHttpResourcePointcuts(), hasSize(1));
    assertThat(policy.getHttpResourcePointcuts().get(0).getMethod(), is("method"));
    assertThat(policy.getHttpResourcePointcuts().get(0).getPath(), is("uri"));

    // An empty configuration list is expected to come back as an empty list, which keeps this case
    // apart from the null case in getValidApiWithNullConfig.
    assertThat(((List) policy.getConfigurationData().getConfiguration().get("configuration")).size(), is(0));

    List<Sla> slas = response.getSlas();
    assertThat(slas, hasSize(2));
    assertThat(slas.get(0).id(), is(1));
    assertThat(slas.get(0).flattened(), hasSize(2));
    // hasItems ignores order, so hasSize on the line above is what pins the exact tier count.
    assertThat(slas.get(0).flattened(), hasItems(new SingleTier(10, 1000L), new SingleTier(20, 60000L)));
    assertThat(slas.get(1).id(), is(2));
    assertThat(slas.get(1).flattened(), hasSize(1));
    assertThat(slas.get(1).flattened(), hasItems(new SingleTier(20, 60000L)));
  }

  @Test
  public void getApiWhenNoUpdatesPresent() {
    FakePolicyTemplateKey templateKey = fakeTemplateKey();
    FakePolicy fakePolicy = new FakePolicy(1, templateKey);

    apiWithTiers.addPolicy(fakePolicy);

    // The Api is built only to obtain its key; its other two arguments are unused by this test and
    // passed as null.
    Api api1 = new Api(PolicyTestValuesConstants.API_KEY, null, null);

    ApiResponse response = (ApiResponse) this.client.getApi(api1.getKey(), null).entity();
    // The second call sends the tag returned by the first. Nothing in the model changes between
    // the two calls, so the server is expected to report no updates.
    response =
        (ApiResponse) this.client.getApi(api1.getKey(), response.getTrackingInfo().getApiEntityTag()).entity();
    assertThat(response.hasUpdates(), is(false));
  }

  @Test
  public void getApiWithNoTiers() throws IOException {
    FakePolicy fakePolicy = new FakePolicy(1, fakeTemplateKey(), 10, fakeResourcePointcuts(), configData(), POLICY_VERSION);

    apiWithTiers.addPolicy(fakePolicy);

    // The second key is expected to resolve to an API with no tiers, so the SLA list must be empty
    // rather than null.
    ApiResponse response = (ApiResponse) this.client.getApi(PolicyTestValuesConstants.API_KEY_2, null).entity();

    assertThat(response.getSlas(), hasSize(0));
  }

  @Test
  public void getApiInvalidStatusCode() {
    // The fake model is reached through a static accessor, so these settings affect every later
    // call to the API resource. A 500 with an invalid body is expected to surface as
    // HttpResponseException carrying that status.
    FakeApiModel.fakeModel().setGetApiResourceStatus(500);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(false);

    ExceptionChecker.expect(HttpResponseException.class,
                            () -> this.client.getApi(PolicyTestValuesConstants.API_KEY, null),
                            (e) -> {
                              assertThat(e.statusCode(), is(500));
                            });
  }

  @Test
  public void getApiInvalidResponse() {
    // With status 200 and an unparseable body, the failure moves from the status check to parsing.
    // The EntityUnparsingException must still report 200.
    FakeApiModel.fakeModel().setGetApiResourceStatus(200);
    FakeApiModel.fakeModel().setGetApiResourceValidResponse(false);

    ExceptionChecker.expect(EntityUnparsingException.class, () -> this.client.getApi(PolicyTestValuesConstants.API_KEY, null),
                            (e) -> {
                              assertThat(e.statusCode(), is(200));
                            });
  }

  @Test
  public void getApiUnexpectedError() {
    // Asserting 200 first shows the endpoint works before the servers are stopped, so the later
    // 503 can only come from the lost connection.
    assertThat(this.client.getApi(PolicyTestValuesConstants.API_KEY, null).statusCode(), is(200));
    stopServers();

    ExceptionChecker.expect(HttpConnectionException.class,
                            () -> this.client.getApi(PolicyTestValuesConstants.API_KEY, null),
                            (e) -> {
                              assertThat(e.statusCode(), is(503));
                            });
  }

  @Test
  public void getPolicyTemplate() {
    // The template is registered with two links; only the first is checked, as the jar download
    // link.
    FakePolicyTemplate policyTemplate = new FakePolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY.getGroupId(),
                                                               PolicyTestValuesConstants.POLICY_TEMPLATE_KEY.getAssetId(),
                                                               PolicyTestValuesConstants.POLICY_TEMPLATE_KEY.getVersion(),
                                                               "link1", "link2");
    FakeApiModel.fakeModel().addPolicyTemplates(policyTemplate);

    PolicyTemplateDto templateDTO =
        this.client.getPolicyTemplateMetadata(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY);

    assertThat(templateDTO.getJarDownloadLink(), is("link1"));
  }

  @Test
  public void connectSetsUpRootOrgId() {
    // By default the fake login response includes the root organization id, so connect is expected
    // to take it from there and make no call to the "me" resource.
    client.connect();

    assertThat(client.isConnected(), is(true));
    assertThat(client.getRootOrgId(), is("18763a84-2c40-4988-a75c-164f0335b7b5"));
    assertThat(FakeApiServer.getCalls("me"), is(0));
  }

  @Test
  public void connectUsesMeAsFallback() {
    // The login response now omits the root organization id, so connect must fall back to exactly
    // one "me" call, which is expected to yield the same id.
    FakeApiModel.fakeModel().setPlatformLoginIncludeRootOrgId(false);

    client.connect();

    assertThat(client.isConnected(), is(true));
    assertThat(client.getRootOrgId(), is("18763a84-2c40-4988-a75c-164f0335b7b5"));
    assertThat(FakeApiServer.getCalls("me"), is(1));
  }

  @Test
  public void connectThrowsErrorIfFallback() {
    FakeApiModel.fakeModel().setPlatformLoginIncludeRootOrgId(false);
    // With the ownerless "me" body the fallback yields no root organization id as well. connect
    // must then throw a RuntimeException whose message embeds that raw JSON body.
    FakeApiModel.fakeModel().setMe(FakeApiModel.FAKE_OWNERLESS_ME);

    ExceptionChecker.expect(RuntimeException.class,
                            () -> client.connect(),
                            (ex) -> assertThat(
                                               ex.getMessage(),
                                               is("Root organization ID could not be retrieved while connecting: {\"user\":null,\"client\":{\"org_id\":\"d83b3280-4ea8-4c3b-a8a2-ec6e589574f4\"},\"subOrganizationId\":\"d83b3280-4ea8-4c3b-a8a2-ec6e589574f4\"}")));
  }

  @Test
  public void getApiClients() {
    // With a null tag the full client list comes back. For this fixture it holds ten clients, each
    // with three redirect URIs.
    ApiClientsResponse apiClientsResponse = (ApiClientsResponse) this.client
        .getApiClients(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(), this.apiWithTiers.getId(),
                       null)
        .entity();
    List<ApiClientDto> clients = apiClientsResponse.getClients();
    assertNotNull(clients);
    assertThat(clients, hasSize(10));
    for (ApiClientDto apiClientDto : clients) {
      assertThat(apiClientDto.getRedirectUris(), hasSize(3));
    }
    assertThat(apiClientsResponse.getContractsEntityTag(), not(nullValue()));
  }

  @Test
  public void getApiClientsWhenNoUpdatesPresent() {
    ApiClientsResponse apiClientsResponse =
        (ApiClientsResponse) this.client
            .getApiClients(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                           this.apiWithTiers.getId(), null)
            .entity();

    // The second call passes the contracts tag from the first. The contracts are unchanged in
    // between, so no updates are expected.
    apiClientsResponse =
        (ApiClientsResponse) this.client
            .getApiClients(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                           this.apiWithTiers.getId(), apiClientsResponse.getContractsEntityTag())
            .entity();
    assertThat(apiClientsResponse.hasUpdates(), is(false));
  }

  @Test
  public void getApiClientsAddingContractsUpdatesContractsEntityTag() {
    ApiClientsResponse apiClientsResponse =
        (ApiClientsResponse) this.client
            .getApiClients(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                           this.apiWithTiers.getId(), null)
            .entity();
    String previousContractsEntityTag = apiClientsResponse.getContractsEntityTag();

    // Adding two contracts between the calls must change the tag. The second response therefore
    // returns a tag different from the one sent.
    createApiContracts(this.apiWithTiers, 2);

    apiClientsResponse =
        (ApiClientsResponse) this.client
            .getApiClients(this.apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                           this.apiWithTiers.getId(), previousContractsEntityTag)
            .entity();
    assertThat(apiClientsResponse.getContractsEntityTag(), not(previousContractsEntityTag));
  }

  @Test
  public void getApiClientsNoClients() {
    // An API with no clients is expected to yield an empty list, not null, and still to carry a
    // contracts entity tag.
    ApiClientsResponse apiClientsResponse = (ApiClientsResponse) this.client
        .getApiClients(this.apiWithoutClients.getOrganizationId(), this.apiWithoutClients.getEnvironmentId(),
                       this.apiWithoutClients.getId(), null)
        .entity();
    List<ApiClientDto> clients = apiClientsResponse.getClients();
    assertNotNull(clients);
    assertTrue(clients.isEmpty());
    assertThat(apiClientsResponse.getContractsEntityTag(), not(nullValue()));
  }

  @Test
  public void getApiClientsTotalRowNum() {
    // Fake API without contracts
    FakeApi fakeApi = FakeApiModel.fakeModel().createApi(1L);
    // A fresh fake API gets exactly five contracts here, and the response is expected to list
    // exactly five clients for it.
    createApiContracts(fakeApi, 5);
    ApiClientsResponse apiClientsResponse = (ApiClientsResponse) this.client
        .getApiClients(fakeApi.getOrganizationId(), fakeApi.getEnvironmentId(), fakeApi.getId(), null)
        .entity();
    List<ApiClientDto> clients = apiClientsResponse.getClients();
    assertNotNull(clients);
    assertThat(clients, hasSize(5));
  }

  @Test
  public void getApiClientsUnexpectedError() {
    // The first call proves the clients endpoint answers 200 before the servers are stopped.
    assertThat(client.getApiClients(apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                                    this.apiWithTiers.getId(), null).statusCode(),
               is(200));
    stopServers();

    ExceptionChecker.expect(HttpConnectionException.class,
                            () -> client.getApiClients(apiWithTiers.getOrganizationId(), this.apiWithTiers.getEnvironmentId(),
                                                       this.apiWithTiers.getId(), null),
                            (e) -> {
                              assertThat(e.statusCode(), is(503));
                            });
  }

  @Test
  public void getApiClientInvalidOrganizationId() {
    // The client connects first, so a rejection of the unknown organization id is expected as an
    // HTTP 403 inside HttpResponseException rather than as a connection failure.
    client.connect();
    ExceptionChecker.expect(HttpResponseException.class,
                            () -> client.getApiClients("soInvalidOrganizationId", this.apiWithTiers.getEnvironmentId(),
                                                       this.apiWithTiers.getId(), null),
                            (e) -> assertThat(e.statusCode(), is(403)));
  }

  /**
   * Holds the expectations of a first fetch: hasUpdates must be true. It should therefore only
   * receive a response fetched with a null tag.
   */
  private PolicyDefinition assertApi(ApiResponse response) {
    assertThat(response.hasUpdates(), is(true));
    assertThat(response.getTrackingInfo(), not(nullValue()));
    assertThat(response.getTrackingInfo().isTracked(), is(true));
    assertThat(response.getTrackingInfo().getInstanceName(), is("v1"));
    assertThat(response.getTrackingInfo().getExchangeAssetName(), is("API1"));
    assertThat(response.getTrackingInfo().getVersion(), is("1.1.1"));
    assertThat(response.getTrackingInfo().getApiEntityTag(), not(nullValue()));
    assertThat(response.getPolicySet().isFromPlatform(), is(true));

    assertThat(response.getPolicySet().getPolicyDefinitions(), hasSize(1));

    PolicyDefinition policy = response.getPolicySet().getPolicyDefinitions().get(0);
    assertPolicy(policy);
    assertSla(response.getSlas());
    return policy;
  }

  /**
   * The expected id "1" and pointcuts "method" and "uri" match the FakePolicy id and
   * fakeResourcePointcuts() used by its callers. The template key is compared field by field
   * against a fresh fakeTemplateKey(), whose asset version maps to getVersion().
   */
  private void assertPolicy(PolicyDefinition policy) {
    assertThat(policy.getId(), is("1"));
    assertThat(policy.getOrder(), is(101));
    assertThat(policy.getTemplateKey().getAssetId(), is(fakeTemplateKey().getAssetId()));
    assertThat(policy.getTemplateKey().getGroupId(), is(fakeTemplateKey().getGroupId()));
    assertThat(policy.getTemplateKey().getVersion(), is(fakeTemplateKey().getAssetVersion()));

    assertThat(policy.getHttpResourcePointcuts(), hasSize(1));
    assertThat(policy.getHttpResourcePointcuts().get(0).getMethod(), is("method"));
    assertThat(policy.getHttpResourcePointcuts().get(0).getPath(), is("uri"));
  }

  /**
   * Expects exactly two SLAs in order, with ids 1 and 2. The first flattens to two tiers and the
   * second to one, with the pair (20, 60000L) appearing in both.
   */
  private void assertSla(List<Sla> slas) {
    assertThat(slas, hasSize(2));
    assertThat(slas.get(0).id(), is(1));
    assertThat(slas.get(0).flattened(), hasSize(2));
    assertThat(slas.get(0).flattened(), hasItems(new SingleTier(10, 1000L), new SingleTier(20, 60000L)));
    assertThat(slas.get(1).id(), is(2));
    assertThat(slas.get(1).flattened(), hasSize(1));
    assertThat(slas.get(1).flattened(), hasItems(new SingleTier(20, 60000L)));
  }

  /**
   * Both servers are stopped so that in proxy mode the call fails too, instead of the proxy
   * answering on the API server's behalf.
   */
  private void stopServers() {
    this.apiServer.stop();
    this.httpProxyServer.stop();
  }

}
