/*
 * Exercises an API platform session against either a real client talking to the fake API server or
 * a deep-stubbed mock client, and checks what each call returns or throws. After each call, the
 * tests read the session's metadata to see which HTTP status codes were recorded. Calls that fail
 * with a status-bearing exception should record exactly that code. An EntityParsingException
 * should record nothing. Most scenarios that need a specific failure replace `platform` with a
 * session built on `mockClient`, then stub the client method before calling through the session.
 */
package com.garletia.anypoint.test.client;

import static com.garletia.anypoint.tests.ExceptionChecker.expect;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.any;

import com.garletia.anypoint.tests.ExceptionChecker;
import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.exception.EntityParsingException;
import com.garletia.mule.runtime.gw.client.exception.EntityUnparsingException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.exception.UnauthorizedException;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;

import java.net.URISyntaxException;
import java.util.List;

import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test scenarios execute different calls to a {@link ApiPlatformSession},
 * also including checking the appropriate status codes obtained
 */
public class ApiPlatformSessionTestCase extends ApiPlatformTestCase {

    /**
     * Identifiers the fake server does not know; with the mock client they are passed through but
     * ignored, because the stubs match any().
     */
    private static final String INVALID_ORGANIZATION = "Incredibly non existent organization id";
    private static final String INVALID_ENVIRONMENT = "Incredibly non existent environment id";
    /**
     * Session under test; tests that need a stubbed failure reassign it to a session wrapping
     * `mockClient`.
     */
    private ApiPlatformSession platform;
    private ApiPlatformClient mockClient;

    /**
     * The superclass must run first, because it fills the fake model and sets the port-based URIs
     * that `platformClient()` reads. The real client goes into the inherited `client` field so
     * that the superclass `after()` shuts it down.
     */
    @Override
    public void setUp() throws URISyntaxException {
        super.setUp();
        this.client = platformClient();
        this.platform = session(client);
        this.mockClient = mockClient();
    }

    @Test
    public void emptySession() {
        // A freshly created session has recorded no status codes.
        assertThat(platform.metadata().statusCodes(), hasSize(0));
    }

    @Test
    public void cleanConnectionsWhenSessionCreated() {
        // Creating a session must call cleanConnections on the client once and make no other call
        // to it.
        session(mockClient);
        Mockito.verify(mockClient).cleanConnections();
        Mockito.verifyNoMoreInteractions(mockClient);
    }


    /* Test cases for keep alive/activate endpoint */

    @Test
    public void keepAlive200() {
        // Activation through the real client against the fake server; the recorded code is
        // expected to be 201.
        platform.activateEndpoint(apiWithTiers.getOrganizationId(), apiWithTiers.getEnvironmentId(), apiWithTiers.getId());
        assertThat(apiWithTiers.isActive(), is(true));
        assertUniqueStatusCode(201);
    }

    @Test
    public void keepAliveNotFound() {
        // Runs on the real client, so the invalid organization and environment reach the fake
        // server, which answers 404.
        assertActivateEndpointRaisesException(NotFoundException.class, 404);
    }

    @Test
    public void keepAliveUnauthorized() {
        this.platform = session(mockClient);
        // The stub throws an UnauthorizedException carrying 401; the session must rethrow it and
        // record that code.
        Mockito.when(mockClient.activateEndpoint(any(), any(), any())).thenThrow(new UnauthorizedException("I'm a mock", "I'm craaaazy", 401));
        assertActivateEndpointRaisesException(UnauthorizedException.class, 401);
    }

    @Test
    public void keepAliveRestClientException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.activateEndpoint(any(), any(), any())).thenThrow(new HttpResponseException("'Cause this is MOCKING, MOCKING night", 322));
        assertActivateEndpointRaisesException(HttpResponseException.class, 322);
    }

    @Test
    public void keepAliveUnparsingException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.activateEndpoint(any(), any(), any())).thenThrow(new EntityUnparsingException("Some unparsing exception", 322));
        assertActivateEndpointRaisesException(EntityUnparsingException.class, 322);
    }

    @Test
    public void keepAliveUnexpectedException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.activateEndpoint(any(), any(), any())).thenThrow(new EntityParsingException("Some parsing exception"));
        // This exception carries no status code, so the session is expected to propagate it and
        // leave the recorded list empty.
        ExceptionChecker.expect(EntityParsingException.class, () -> platform.activateEndpoint(apiWithTiers.getOrganizationId(), INVALID_ENVIRONMENT, 10L));
        assertThat(platform.metadata().statusCodes(), empty());
    }


    /* Test cases for client capabilities/api contracts */

    @Test
    public void apiClients200() {
        // The fake server returns the 10 contracts that the superclass `setUp` created for
        // `apiWithTiers`.
        final List<ApiClientDto> clients = platform.getApiClients(apiWithTiers.getOrganizationId(), apiWithTiers.getEnvironmentId(), apiWithTiers.getId(), "aContractsEntityTag").getClients();
        assertThat(clients, hasSize(10));
        assertUniqueStatusCode(200);
    }

    @Test
    public void apiClientsInvalidEnvironment() {
        this.platform = session(mockClient);
        // The exception is built from a message only, yet the test expects 404 to be recorded for
        // it.
        Mockito.when(mockClient.getApiClients(any(), any(), any(), any())).thenThrow(new NotFoundException("not found"));
        expect(NotFoundException.class, () -> platform.getApiClients(apiWithTiers.getOrganizationId(), INVALID_ENVIRONMENT, apiWithTiers.getId(), "aContractsEntityTag"));
        assertUniqueStatusCode(404);
    }

    @Test
    public void apiClientsInvalidOrganization() {
        // An unknown organization is answered with 403 and surfaces as the general
        // HttpResponseException type.
        expect(HttpResponseException.class, () -> platform.getApiClients(INVALID_ORGANIZATION, apiWithTiers.getEnvironmentId(), apiWithTiers.getId(), "aContractsEntityTag"));
        assertUniqueStatusCode(403);
    }

    @Test
    public void apiClientsInvalidApi() {
        // API id 190289 is not in the fake model, and the fake server answers 403 for it.
        expect(HttpResponseException.class, () -> platform.getApiClients(apiWithTiers.getOrganizationId(), apiWithTiers.getEnvironmentId(), 190289L, "aContractsEntityTag"));
        assertUniqueStatusCode(403);
    }

    @Test
    public void apiClientsUnparsingException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.getApiClients(any(), any(), any(), any())).thenThrow(new EntityUnparsingException("Some unparsing exception", 322));
        assertApiClientRaisesException(EntityUnparsingException.class, 322);
    }

    @Test
    public void apiClientsUnexpectedException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.getApiClients(any(), any(), any(), any())).thenThrow(new EntityParsingException("Some parsing exception"));
        ExceptionChecker.expect(EntityParsingException.class, () -> platform.getApiClients(apiWithTiers.getOrganizationId(), apiWithTiers.getEnvironmentId(), apiWithTiers.getId(), "aContractsEntityTag"));
        assertThat(platform.metadata().statusCodes(), empty());
    }


    /* Test cases for getting API definitions */


    @Test
    public void getApi200() {
        // Adding one policy and two tiers to the fake API makes the fetched response report
        // updates and exactly one policy.
        apiWithTiers
                .addPolicy(fakePolicy())
                .setTiers(tier(), anotherTier());

        final ApiResponse response = platform.getApi(PolicyTestValuesConstants.API_KEY);
        assertThat(response.hasUpdates(), is(true));
        assertThat(response.countPolicies(), is(1));
        assertUniqueStatusCode(200);
    }

    @Test
    public void getApiInvalid() {
        // API id 12314324 is absent from the fake model, so the fake server answers 404.
        expect(NotFoundException.class, () -> platform.getApi(new ApiKey(12314324L)));
        assertUniqueStatusCode(404);
    }

    @Test
    public void getApiUnparsingException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.getApi(any(), any())).thenThrow(new EntityUnparsingException("Some parsing exception", 322));
        // The 322 carried by the unparsing exception is the code the session records.
        expect(EntityUnparsingException.class, () -> platform.getApi(new ApiKey(12314324L)));
        assertUniqueStatusCode(322);
    }

    @Test
    public void getApiUnexpectedException() {
        this.platform = session(mockClient);
        Mockito.when(mockClient.getApi(any(), any())).thenThrow(new EntityParsingException("Some parsing exception"));
        expect(EntityParsingException.class, () -> platform.getApi(new ApiKey(12314324L)));
        assertThat(platform.metadata().statusCodes(), empty());
    }

    /*
     * Asserts
     */

    private void assertApiClientRaisesException(Class<? extends Exception> expectedException, int expectedStatusCode) {
        // Uses valid identifiers and expects the stubbed exception type, plus a single recorded
        // code.
        expect(expectedException, () -> platform.getApiClients(apiWithTiers.getOrganizationId(), apiWithTiers.getEnvironmentId(), apiWithTiers.getId(), "aContractsEntityTag"));
        assertUniqueStatusCode(expectedStatusCode);
    }

    private void assertActivateEndpointRaisesException(Class<? extends Exception> exceptionClass, int expectedStatusCode) {
        // Uses invalid identifiers and API id 10. The real client gets a 404 from the fake server,
        // while mocks ignore the arguments.
        expect(exceptionClass, () -> platform.activateEndpoint(INVALID_ORGANIZATION, INVALID_ENVIRONMENT, 10L));
        assertUniqueStatusCode(expectedStatusCode);
    }

    /**
     * Requires exactly one recorded code equal to the expected value, and a per-code count that
     * agrees. For example, after a single 404 the list is [404] and getCount(404) is 1.
     */
    private void assertUniqueStatusCode(int expectedStatusCode) {
        final List<Integer> obtainedStatusCodes = platform.metadata().statusCodes();
        assertThat("Obtained status codes do not match", obtainedStatusCodes, hasSize(1));
        assertThat("Obtained status code", obtainedStatusCodes.get(0), is(expectedStatusCode));
        assertThat("Expected status code count", platform.metadata().getCount(expectedStatusCode), is(1));
    }

    private ApiPlatformClient mockClient() {
        // Deep stubs make unstubbed calls that return objects yield further mocks instead of null,
        // so the session can use the mock beyond the stubbed method.
        return Mockito.mock(ApiPlatformClient.class, Mockito.RETURNS_DEEP_STUBS);
    }


}
