/*
 * Base fixture for platform-client tests. Each test gets a dynamic port, a fake API server bound
 * to it, and a freshly cleared static fake model holding two APIs, one of which has a tier and 10
 * contracts. An HTTP proxy server is also started per test. Helper methods build real
 * ApiPlatformClient instances from mocked configurations pointing at the fake server, wrap clients
 * in sessions, and create fake policies, tiers and limits. `setUp` must run before the client
 * helpers, because the mocked configurations return the URIs it assigns. `after` shuts down any
 * client stored in `client` and stops the proxy.
 */
package com.garletia.anypoint.test.client;

import static com.garletia.anypoint.tests.infrastructure.model.FakeApiClient.builder;
import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garletia.anypoint.tests.http.impl.HttpProxyServer;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeHttpResourcePointcut;
import com.garletia.anypoint.tests.infrastructure.model.FakeLimit;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey;
import com.garletia.anypoint.tests.infrastructure.model.FakeSla;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.exception.GatewayConfigurationException;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.RestClientApiPlatformSessionFactory;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.mockito.Mockito;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public abstract class ApiPlatformTestCase extends AbstractMuleTestCase
{

    protected static final String API_INSTANCE_NAME = "v1";
    protected static final String API_EXCHANGE_NAME = "API1";
    protected static final String API_VERSION = "1.1.1";
    protected static final String API_PRODUCT_VERSION = "v1";
    protected static final String POLICY_VERSION = "12345";
    /**
     * Default credentials; `invalidClientIdClient` and `invalidClientSecretClient` each swap one
     * of them for "invalid".
     */
    protected static final String CLIENT_ID = "cc_client";
    protected static final String CLIENT_SECRET = "zFederate";
    protected static final String LOCALHOST = "localhost";


    private static final String ANOTHER_API_INSTANCE_NAME = "v1v1";
    private static final String ANOTHER_API_EXCHANGE_NAME = "API1other";
    

    /**
     * Declared before `apiServer` because that field's initializer reads `port.getNumber()`, which
     * needs this rule already constructed.
     */
    @Rule
    public DynamicPort port = new DynamicPort("port");

    @Rule
    public FakeApiServerRule apiServer = new FakeApiServerRule(port.getNumber());
    /**
     * Started in `setUp` and stopped in `after` for every test; subclasses can point clients at it
     * through the proxy overloads.
     */
    protected HttpProxyServer httpProxyServer;


    protected FakeApi apiWithTiers;
    protected FakeApi apiWithoutClients;
    protected String apiPlatformUri;
    protected String analyticsUri;
    /**
     * Set by subclasses; `after` shuts it down only when it is non-null.
     */
    protected ApiPlatformClient client;

    /**
     * The fake model is a static singleton shared across tests, so it is cleared once more after
     * the class to avoid leaking data into other test classes.
     */
    @AfterClass
    public static void afterClass()
    {
        FakeApiModel.fakeModel().clear();
    }

    @Before
    public void setUp() throws URISyntaxException
    {
        apiPlatformUri = analyticsUri = "http://localhost:" + port.getNumber() + "/test";
        // Cleared before creating APIs so that ids 1 and 2 and their clients start fresh in every
        // test.
        FakeApiModel.fakeModel().clear();

        // API 2 gets no contracts. API 1 gets one tier of one request per 1 ms limit window and,
        // below, 10 contracts.
        this.apiWithoutClients = FakeApiModel.fakeModel().createApi(2L, ANOTHER_API_INSTANCE_NAME, API_PRODUCT_VERSION, ANOTHER_API_EXCHANGE_NAME, API_VERSION);
        this.apiWithTiers = FakeApiModel.fakeModel().createApi(1L, API_INSTANCE_NAME, API_PRODUCT_VERSION, API_EXCHANGE_NAME, API_VERSION);
        this.apiWithTiers.setTiers(new FakeSla(1, new FakeLimit(1, 1L)));
        // The fake getApi endpoint answers 200 with a valid body by default; tests may change
        // these settings on the shared model.
        FakeApiModel.fakeModel().setGetApiResourceStatus(200);
        FakeApiModel.fakeModel().setGetApiResourceValidResponse(true);

        createApiContracts(this.apiWithTiers, 10);

        // A new proxy is started per test; `after` calls stop on it unconditionally, so `setUp`
        // must have completed.
        httpProxyServer = new HttpProxyServer();
        httpProxyServer.start();
    }

    @After
    public void after()
    {
        if (client != null)
        {
            client.shutdown();
        }
        httpProxyServer.stop();
    }

    protected void createApiContracts(FakeApi api, int totalClients)
    {
        // The time-based seed varies tier, application and contract ids between runs. Those random
        // ints may repeat, while the UUID-based ids, secrets and organization ids are unique.
        final Random random = new Random(System.currentTimeMillis());
        final List<FakeApiClient> clients = new ArrayList<>();
        IntStream.range(0, totalClients).forEach(i -> {
            final FakeApiClient client = builder()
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
            clients.add(client);
        });

        // Stores the whole list under the API's id in the shared model, which is what the fake
        // server serves as that API's contracts.
        FakeApiModel.fakeModel().setClients(api.getId(), clients);
    }


    protected ApiPlatformClient platformClient()
    {
        // No proxy host, username or password, and port 0.
        return platformClient(null, 0, null, null);
    }

    protected ApiPlatformClient platformClient(String host, int port)
    {
        return platformClient(host, port, null, null);
    }

    /**
     * Proxy settings and the "internal" policy template source are stubbed on the mocked
     * configuration before the client is configured from it.
     */
    protected ApiPlatformClient platformClient(String host, int port, String username, String password)
    {
        final PlatformClientConfiguration clientConfiguration = platformClientConfiguration(CLIENT_ID, CLIENT_SECRET);
        when(clientConfiguration.getProxyHost()).thenReturn(host);
        when(clientConfiguration.getProxyPort()).thenReturn(port);
        when(clientConfiguration.getProxyUserName()).thenReturn(username);
        when(clientConfiguration.getProxyPassword()).thenReturn(password);
        when(clientConfiguration.getPolicyTemplateSource()).thenReturn("internal");
        final GatewayConfiguration configuration = Mockito.mock(GatewayConfiguration.class);
        when(configuration.platformClient()).thenReturn(clientConfiguration);
        ApiPlatformClient apiPlatformClient = safelyConfiguredClient(configuration);
        // Sets the client's rootOrgId field by reflection after configuration, so every client
        // built here carries the same fixed organization id.
        overrideVariable("rootOrgId").in(apiPlatformClient).with("d83b3280-4ea8-4c3b-a8a2-ec6e589574f4");
        return apiPlatformClient;
    }

    /**
     * Returns the configuration rather than a client, with `getProxyPassword` throwing
     * GatewayConfigurationException. Callers can then configure a client themselves and observe
     * how an unreadable proxy password is handled.
     */
    protected GatewayConfiguration unencryptedProxyPasswordClient(String host, int port, String username, String password)
    {
        final PlatformClientConfiguration clientConfiguration = platformClientConfiguration(CLIENT_ID, CLIENT_SECRET);
        when(clientConfiguration.getProxyHost()).thenReturn(host);
        when(clientConfiguration.getProxyPort()).thenReturn(port);
        when(clientConfiguration.getProxyUserName()).thenReturn(username);
        when(clientConfiguration.getProxyPassword()).thenThrow(new GatewayConfigurationException(""));
        final GatewayConfiguration configuration = Mockito.mock(GatewayConfiguration.class);
        when(configuration.platformClient()).thenReturn(clientConfiguration);
        return configuration;
    }

    protected ApiPlatformClient invalidClientIdClient()
    {
        final PlatformClientConfiguration clientConfiguration = platformClientConfiguration("invalid", CLIENT_SECRET);
        final GatewayConfiguration configuration = Mockito.mock(GatewayConfiguration.class);
        when(configuration.platformClient()).thenReturn(clientConfiguration);
        return safelyConfiguredClient(configuration);
    }

    protected ApiPlatformClient invalidClientSecretClient()
    {
        final PlatformClientConfiguration clientConfiguration = platformClientConfiguration(CLIENT_ID, "invalid");
        final GatewayConfiguration configuration = Mockito.mock(GatewayConfiguration.class);
        when(configuration.platformClient()).thenReturn(clientConfiguration);
        return safelyConfiguredClient(configuration);
    }

    /**
     * A URISyntaxException from configure becomes a test failure; fail throws, so the return is
     * reached only after successful configuration.
     */
    private ApiPlatformClient safelyConfiguredClient(GatewayConfiguration configuration)
    {
        ApiPlatformClient apiPlatformClient = new ApiPlatformClient();
        try
        {
            apiPlatformClient.configure(configuration);
        } catch (URISyntaxException e)
        {
            fail(e.getMessage());
        }
        return apiPlatformClient;
    }

    private PlatformClientConfiguration platformClientConfiguration(String clientId, String clientSecret)
    {
        // Connect and read timeouts are 10 s each, and the request timeout is 600000 ms (10
        // minutes).
        final PlatformClientConfiguration platformClientConfiguration = Mockito.mock(PlatformClientConfiguration.class);
        when(platformClientConfiguration.getAnalyticsUri()).thenReturn(analyticsUri);
        when(platformClientConfiguration.getPlatformUri()).thenReturn(apiPlatformUri);
        when(platformClientConfiguration.getClientId()).thenReturn(clientId);
        when(platformClientConfiguration.getClientSecret()).thenReturn(clientSecret);
        when(platformClientConfiguration.getConnectTimeout()).thenReturn(Period.millis(10000L));
        when(platformClientConfiguration.getReadTimeout()).thenReturn(Period.millis(10000L));
        when(platformClientConfiguration.getRequestTimeout()).thenReturn(Period.millis(600000L));
        return platformClientConfiguration;
    }

    /**
     * Each call builds a new session through the factory. Creation invokes cleanConnections on the
     * given client, as the session tests verify.
     */
    protected ApiPlatformSession session(ApiPlatformClient client)
    {
        return new RestClientApiPlatformSessionFactory(client).create();
    }

    protected FakeSla anotherTier()
    {
        // Tier id 2 with a single limit of 20 per 60000 ms.
        return new FakeSla(2, twentyPerMinute());
    }

    protected FakeSla tier()
    {
        // Tier id 1 combining two limits: 10 per 1000 ms and 20 per 60000 ms.
        return new FakeSla(1, tenPerSecond(), twentyPerMinute());
    }

    protected Map<String, Object> configData()
    {
        // Immutable map, so callers cannot modify the returned configuration.
        return ImmutableMap.of("isWsdlEndpoint", false, "policyId", "1", "key", "value");
    }

    protected List<Map<String, Object>> configDataWithMultipleConfiguration()
    {
        // A single configuration item whose data repeats the entries of `configData`.
        return Arrays.asList(
                ImmutableMap.of("itemName", "some name",
                                "itemData", ImmutableMap.of("isWsdlEndpoint", false, "policyId", "1", "key", "value")));
    }

    protected FakePolicy fakePolicy()
    {
        // Combines the fixed template key, one "method"/"uri" pointcut, `configData` and
        // POLICY_VERSION, with the numeric arguments 1 and 10.
        return new FakePolicy(1, fakeTemplateKey(), 10, fakeResourcePointcuts(), configData(), POLICY_VERSION);
    }

    protected List<FakeHttpResourcePointcut> fakeResourcePointcuts()
    {
        return Lists.newArrayList(new FakeHttpResourcePointcut("method", "uri"));
    }

    protected FakePolicyTemplateKey fakeTemplateKey()
    {
        return new FakePolicyTemplateKey("groupId", "assetId", "version");
    }

    protected FakeLimit twentyPerMinute()
    {
        // Limit of 20 within a 60000 ms window, that is, per minute.
        return new FakeLimit(20, 60000L);
    }

    protected FakeLimit tenPerSecond()
    {
        // Limit of 10 within a 1000 ms window, that is, per second.
        return new FakeLimit(10, 1000L);
    }

}
