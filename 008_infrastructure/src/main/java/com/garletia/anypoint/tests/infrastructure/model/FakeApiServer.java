/*
 * Fakes an HTTP backend under /test for tests: each JAX-RS endpoint bumps a shared static call
 * counter, checks the bearer token through FakeApiModel, and answers from the model's configured
 * data and status codes. The counters are created for every public method name when the class
 * loads; reset() zeroes them and getCalls(name) reads one, so a test resets, drives the code under
 * test, then asserts call counts. Endpoints check either portal tokens or core-services tokens
 * through the model. Contract endpoints attach an ETag (a hashCode, a manifest etag or a shard
 * checksum) and answer 304 when If-None-Match equals it. Shard responses are built as maps by
 * private helpers that replace each client secret with a salted SHA-256 hash.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;

@Path("/test")
public class FakeApiServer
{
    public static final String BASE_PATH = "/test";
    /**
     * The only client_id and client_secret pair that authenticate accepts; any other pair gets
     * 401.
     */
    public static final String CLIENT_ID = "cc_client";
    public static final String CLIENT_SECRET = "zFederate";
    private static final String API_BASE_PATH = "apigateway/apimanager/v1";
    private static final String CONTRACTS_API_BASE_PATH = "apigateway/ccs/v2";
    private static final String CONTRACTS_API_V3_BASE_PATH = "apigateway/ccs/v3";
    /**
     * Counters keyed by method name and shared by every instance in the JVM, so counts keep
     * growing across tests until reset is called.
     */
    private static Map<String, AtomicInteger> invocations = new HashMap<>();

    /**
     * Adds a counter for every public method name, including the static helpers and those
     * inherited from Object; overloaded names would share one entry. Private helpers get none.
     * Because the map is filled here, each endpoint's invocations.get(name) finds its entry.
     */
    static
    {
        for (Method m : FakeApiServer.class.getMethods())
        {
            invocations.put(m.getName(), new AtomicInteger(0));
        }
    }

    /**
     * Zeroes the counters in place without removing keys, so getCalls still recognises every name
     * afterwards.
     */
    public static void reset()
    {
        for (String key : invocations.keySet())
        {
            invocations.get(key).set(0);
        }
    }

    /**
     * Looks a counter up by exact method name; a name with no counter, such as a private helper,
     * raises IllegalArgumentException. Example: after reset and two getApi requests,
     * getCalls("getApi") returns 2.
     */
    public static int getCalls(String methodName)
    {
        if (invocations == null)
        {
            throw new IllegalStateException("Please call FakeApiServer.reset to start enable and reset the verifications of invocations");
        }
        if (!invocations.containsKey(methodName))
        {
            throw new IllegalArgumentException("FakeApiServer does not have method " + methodName);
        }
        return invocations.get(methodName).get();
    }

    @POST
    @Path("/accounts/oauth2/token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response authenticate(@FormParam("grant_type") String grantType,
                                 @FormParam("client_id") String clientId,
                                 @FormParam("client_secret") String clientSecret)
    {
        // Every endpoint counts the call before any check, so rejected and failing requests are
        // counted too.
        invocations.get("authenticate").incrementAndGet();
        // A configured token status other than 200 short-circuits with that status and no body,
        // whatever credentials were sent, so tests can simulate a failing token endpoint.
        if (FakeApiModel.fakeModel().getCoreServicesTokenStatus() != 200)
        {
            return Response.status(FakeApiModel.fakeModel().getCoreServicesTokenStatus()).build();
        }
        else
        {
            // Comparing constant-first means a missing client_id or client_secret falls through to
            // 401 instead of throwing.
            if (FakeApiServer.CLIENT_ID.equals(clientId) && FakeApiServer.CLIENT_SECRET.equals(clientSecret)
                    && grantType.equals("client_credentials"))
            {
                String token = FakeApiModel.fakeModel().getToken();
                // Hand-built JSON; for token abc the body is {"access_token": "abc","token_type":
                // "bearer"} followed by a newline.
                return Response.status(200).entity("{\"access_token\": " + "\"" + token + "\"," + "\"token_type\": " + "\"bearer\"" + "}\n").build();
            }
            else
            {
                return Response.status(401).entity("Unauthorized").build();
            }
        }
    }

    @GET
    @Path(FakeApiServer.API_BASE_PATH + "/apis/{apiId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getApi(@PathParam("apiId") Long apiId, @HeaderParam("Authorization") String token, @HeaderParam(HttpHeaders.IF_NONE_MATCH) String ifNoneMatchHeader)
    {
        invocations.get("getApi").incrementAndGet();
        // Takes the second space-separated word of the Authorization header ("Bearer abc" gives
        // abc) and checks it as a portal token, not a core-services token.
        if (!FakeApiModel.fakeModel().validatePortalToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }
        else if (!FakeApiModel.fakeModel().isGetApiResourceValidResponse())
        {
            // When the model flags the API resource as invalid, the configured status comes back
            // with an HTML body, so a client that expects JSON gets a payload it cannot parse.
            return Response.status(FakeApiModel.fakeModel().getApiResourceStatus()).entity("<HTML>This is an nginx error</HTML>").build();
        }
        else
        {
            FakeApi api = FakeApiModel.fakeModel().getApi(apiId);
            if (api == null)
            {
                return Response.status(404).build();
            }

            // The ETag is the FakeApi's hashCode in decimal, compared with If-None-Match as raw
            // text: hashCode 42 matches the header 42 but not "42" in quotes.
            if(String.valueOf(api.hashCode()).equals(ifNoneMatchHeader))
            {
                return Response.notModified().build();
            }

            // The success path also uses the configured resource status, so a test can return a
            // valid body with a code other than 200.
            return Response.status(FakeApiModel.fakeModel().getApiResourceStatus())
                    .header(HttpHeaders.ETAG, api.hashCode())
                    .entity(api)
                    .build();
        }
    }

    @POST
    @Path("/proxies/xapi/v1/organizations/{organizationId}/environments/{environmentId}/apis/{environmentApiId}/active")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response activateEndpoint(@PathParam("organizationId") String organizationId,
                                     @PathParam("environmentId") String environmentId,
                                     @PathParam("environmentApiId") Long environmentApiId,
                                     @HeaderParam("Authorization") String token,
                                     @DefaultValue("unset") @HeaderParam("Runtime-Id") String runtimeId,
                                     String payload)
    {
        invocations.get("activateEndpoint").incrementAndGet();
        if (!FakeApiModel.fakeModel().validatePortalToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }
        else
        {
            FakeApi api = FakeApiModel.fakeModel().getApi(environmentApiId);
            if (api == null)
            {
                return Response.status(404).build();
            }

            // Stores on the model's FakeApi the Runtime-Id header, or the text unset when the
            // header is absent, together with the raw JSON payload.
            api.activate(runtimeId, payload);

            return Response.status(201).build();
        }
    }

    @POST
    @Path("/apiruntime/v1/events")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response metricsEvent(String events)
    {
        // No Authorization check here: every body is kept as a raw string and 201 is returned.
        invocations.get("metricsEvent").incrementAndGet();
        FakeApiModel.fakeModel().addMetricsEvent(events);
        return Response.status(201).build();
    }

    @POST
    @Path("/v2/analytics/events")
    @Consumes(value = "application/vnd.mulesoft.analytics.http-event+json;v=2")
    public Response postEvent(List<FakeHttpEvent> events, @HeaderParam("Authorization") String token)
    {
        invocations.get("postEvent").incrementAndGet();
        // Checked as a core-services token through isValidToken, unlike getApi and
        // activateEndpoint, which use portal tokens.
        if (!isValidToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }
        // Events are stored one at a time in request order; an empty list still answers 201.
        for (FakeHttpEvent event : events)
        {
            FakeApiModel.fakeModel().addEvent(event);
        }
        return Response.status(201).build();
    }

    @POST
    @Path("/apiplatform/login")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response portalLogin(FakePortalToken fakePortalToken)
    {
        invocations.get("portalLogin").incrementAndGet();
        // The token comes from the JSON body, not from a header.
        if (!isValidToken(fakePortalToken.getToken()))
        {
            return Response.status(403).entity("Forbidden").build();
        }
        // Status and body both come from the model's configuration, so a test can make a login
        // with a valid token fail with any code.
        return Response.status(FakeApiModel.fakeModel().getPlatformLoginStatus())
                       .entity(FakeApiModel.fakeModel().getPlatformLoginResponse())
                       .type(MediaType.APPLICATION_JSON)
                       .build();
    }

    @GET
    @Path("/accounts/api/me")
    @Produces(MediaType.APPLICATION_JSON)
    public Response me(@HeaderParam("Authorization") String token)
    {
        invocations.get("me").incrementAndGet();
        if (!isValidToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }

        return Response.status(FakeApiModel.fakeModel().getCoreServicesMeStatus())
                       .entity(FakeApiModel.fakeModel().getMe())
                       .type(MediaType.APPLICATION_JSON)
                       .build();
    }

    @GET
    @Path(CONTRACTS_API_BASE_PATH + "/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/contracts")
    @Produces("application/x-ldjson")
    public Response getApiClients(@PathParam("orgId") String organizationId,
                                  @PathParam("environmentId") String environmentId,
                                  @PathParam("environmentApiId") Long environmentApiId,
                                  @HeaderParam("Authorization") String token,
                                  @HeaderParam(HttpHeaders.IF_NONE_MATCH) String ifNoneMatchHeader)
    {
        invocations.get("getApiClients").incrementAndGet();
        // Answers 403, not 404, when the token is invalid, the API is unknown, or the organization
        // is neither the fake sub-organization nor the API's owner. The checks short-circuit from
        // left to right, so the API lookups run only for a valid token.
        if (!isValidToken(token.split(" ")[1]) || inexistentApi(environmentApiId) || invalidOrganizationId(organizationId, environmentApiId))
        {
            return Response.status(403).entity("Forbidden").build();
        }
        // Any other configured contracts status is returned with no body.
        if (FakeApiModel.fakeModel().getContractsStatus() == 200)
        {
            List<FakeApiClient> clients = FakeApiModel.fakeModel().getClients(environmentApiId);
            StringBuilder builder = new StringBuilder();
            String delimiter = "";
            // Line-delimited body: a count line ending in CRLF, then one client per line separated
            // by LF, with no trailing newline. With clients A and B the body is {"count": 2}\r\n,
            // then A, \n, B.
            builder.append("{\"count\": ").append(clients.size()).append("}\r\n");
            for (FakeApiClient client : clients)
            {
                builder.append(delimiter)
                       .append(client.toString());
                delimiter = "\n";
            }

            // The ETag is the list's hashCode, which depends on each client and on their order, so
            // changing or reordering clients changes it. The body is built before this comparison,
            // even when the answer is 304.
            if (String.valueOf(clients.hashCode()).equals(ifNoneMatchHeader))
            {
                return Response.notModified().build();
            }

            return Response.status(200)
                           .header(HttpHeaders.ETAG, clients.hashCode())
                           .entity(builder.toString())
                           .type("application/x-ldjson").build();
        }
        else
        {
            return Response.status(FakeApiModel.fakeModel().getContractsStatus()).build();
        }
    }

    /**
     * Endpoint for retrieving shard manifest (lightweight metadata with shard IDs and checksums)
     * GET /apigateway/ccs/v3/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/shards
     *
     * @param organizationId Organization ID
     * @param environmentId  Environment ID
     * @param environmentApiId API ID
     * @param token Authorization token
     * @param ifNoneMatch ETag for caching
     * @return 200 OK with shard manifest JSON, or 304 Not Modified if ETag matches, or 404 if sharding not enabled
     */
    @GET
    @Path(CONTRACTS_API_V3_BASE_PATH + "/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/shards")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApiContractShards(
            @PathParam("orgId") String organizationId,
            @PathParam("environmentId") String environmentId,
            @PathParam("environmentApiId") Long environmentApiId,
            @HeaderParam("Authorization") String token,
            @HeaderParam(HttpHeaders.IF_NONE_MATCH) String ifNoneMatch)
    {
        invocations.get("getApiContractShards").incrementAndGet();

        // Core-services token, the same check the v2 contract listing uses.
        if (!isValidToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }

        // Check if sharding is enabled for this test
        if (!FakeApiModel.fakeModel().isShardsEnabled())
        {
            return Response.status(404).build();
        }

        // An API without a manifest gets the same 404 as disabled sharding, so callers cannot tell
        // the two cases apart.
        FakeShardManifest manifest = FakeApiModel.fakeModel().getShardManifest(environmentApiId);
        if (manifest == null)
        {
            return Response.status(404).build();
        }

        // Check ETag caching
        String etag = manifest.getEtag();
        if (etag != null && etag.equals(ifNoneMatch))
        {
            return Response.status(304).build();
        }

        // Build response JSON
        Map<String, Object> responseBody = buildManifestResponse(manifest);

        Response.ResponseBuilder responseBuilder = Response.status(200)
                .entity(responseBody)
                .type(MediaType.APPLICATION_JSON);

        // The ETag header is sent only when the manifest has one; a null etag also means the 304
        // branch above can never fire.
        if (etag != null)
        {
            responseBuilder.header(HttpHeaders.ETAG, etag);
        }

        return responseBuilder.build();
    }

    /**
     * Endpoint for retrieving a specific shard's contracts
     * GET /apigateway/ccs/v3/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/shards/{shardId}
     *
     * @param organizationId Organization ID
     * @param environmentId  Environment ID
     * @param environmentApiId API ID
     * @param shardId Shard ID
     * @param token Authorization token
     * @param ifNoneMatch ETag for caching
     * @return 200 OK with shard contracts JSON, or 304 Not Modified if ETag matches
     */
    @GET
    @Path(CONTRACTS_API_V3_BASE_PATH + "/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/shards/{shardId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApiContractShard(
            @PathParam("orgId") String organizationId,
            @PathParam("environmentId") String environmentId,
            @PathParam("environmentApiId") Long environmentApiId,
            @PathParam("shardId") String shardId,
            @HeaderParam("Authorization") String token,
            @HeaderParam(HttpHeaders.IF_NONE_MATCH) String ifNoneMatch)
    {
        invocations.get("getApiContractShard").incrementAndGet();

        if (!isValidToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }

        // Get the checksum for ETag comparison; a null checksum still serves the shard, without an ETag
        String checksum = FakeApiModel.fakeModel().getShardChecksum(environmentApiId, shardId);

        // Check ETag caching if checksum is available
        if (checksum != null && checksum.equals(ifNoneMatch))
        {
            return Response.status(304).build();
        }

        // Clients are fetched only after the checksum comparison, so a 304 answer never reads
        // shard contents.
        List<FakeApiClient> clients = FakeApiModel.fakeModel().getShardClients(environmentApiId, shardId);

        // Build response JSON
        Map<String, Object> responseBody = buildShardContractsResponse(clients);

        Response.ResponseBuilder responseBuilder = Response.status(200)
                .entity(responseBody)
                .type(MediaType.APPLICATION_JSON);

        if (checksum != null)
        {
            responseBuilder.header(HttpHeaders.ETAG, checksum);
        }

        return responseBuilder.build();
    }

    /**
     * Build manifest response; inlined shards also carry their salted contracts
     */
    private Map<String, Object> buildManifestResponse(FakeShardManifest manifest)
    {
        // Produces {"shards":[{"shardId":…,"checksum":…}]}; inlined shards also carry a
        // "contracts" list, so their clients arrive without a separate shard request.
        List<Map<String, Object>> shardList = new ArrayList<>();

        for (FakeShard shard : manifest.getShards())
        {
            Map<String, Object> shardData = new HashMap<>();
            shardData.put("shardId", shard.getShardId());
            shardData.put("checksum", shard.getChecksum());

            if (shard.isInlined()) {
                shardData.put("contracts", buildSaltedClientList(shard.getClients()));
            }

            shardList.add(shardData);
        }

        Map<String, Object> response = new HashMap<>();
        response.put("shards", shardList);
        return response;
    }

    /**
     * Build shard contracts response with salted client secrets
     */
    private Map<String, Object> buildShardContractsResponse(List<FakeApiClient> clients)
    {
        // Wraps the salted list as {"contracts":[…]}, the same element format that inlined shards
        // carry in the manifest.
        Map<String, Object> response = new HashMap<>();
        response.put("contracts", buildSaltedClientList(clients));
        return response;
    }

    /**
     * Build a salted client list.
     * <p>
     * Each secret is hashed as SHA256(clientSecretSalt + clientSecret), where the salt is "salt-" + clientId.
     */
    private List<Map<String, Object>> buildSaltedClientList(List<FakeApiClient> clients)
    {
        List<Map<String, Object>> clientList = new ArrayList<>();
        for (FakeApiClient client : clients)
        {
            Map<String, Object> clientData = new HashMap<>();

            // The salt depends only on the client id, so the same id and secret always produce the
            // same hash. Example: id c1 gives salt salt-c1 and clientSecret sha256Hex("salt-c1" +
            // secret), a 64-character lowercase hex string.
            String salt = "salt-" + client.getId();
            String hashedSecret = DigestUtils.sha256Hex(salt + client.getSecret());
            clientData.put("clientId", client.getId());
            clientData.put("clientName", client.getName());
            clientData.put("clientSecret", hashedSecret);      // Hashed: SHA256(salt + clientSecret)
            clientData.put("clientSecretSalt", salt);          // Salt for hashing
            clientData.put("slaTierId", client.getTierId());

            clientList.add(clientData);
        }

        return clientList;
    }

    @GET
    @Path("/accounts/api/organizations/{orgId}/clients/{clientId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response clientInfo(@PathParam("orgId") String orgId,
                               @PathParam("clientId") String clientId,
                               @HeaderParam("Authorization") String token)
    {
        invocations.get("clientInfo").incrementAndGet();
        // Calls the model's core-services check directly, the same check that isValidToken wraps.
        if (!FakeApiModel.fakeModel().validateToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }

        // An empty Optional from the model becomes 404 with a plain-text body. A found client is
        // reshaped as a FakeCoreServicesClient, whose JSON uses snake_case keys.
        return FakeApiModel.fakeModel().getClient(orgId, clientId)
                           .map(client -> Response.status(200)
                                                  .entity(coreServices(client))
                                                  .type(MediaType.APPLICATION_JSON)
                                                  .build())
                           .orElse(Response.status(404)
                                           .entity("Client Not Found")
                                           .build());
    }

    private FakeCoreServicesClient coreServices(FakeApiClient client)
    {
        return new FakeCoreServicesClient(client);
    }

    @GET
    @Path(API_BASE_PATH + "/templates")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPolicyTemplate(@QueryParam("groupId") String groupId,
                                      @QueryParam("assetId") String assetId,
                                      @QueryParam("version") String version,
                                      @HeaderParam("Authorization") String token)
    {
        invocations.get("getPolicyTemplate").incrementAndGet();
        // Portal token, as in getApi and activateEndpoint.
        if (!FakeApiModel.fakeModel().validatePortalToken(token.split(" ")[1]))
        {
            return Response.status(403).entity("Forbidden").build();
        }
        FakePolicyTemplate template = FakeApiModel.fakeModel().getPolicyTemplate(groupId, assetId, version);
        // No template for the groupId, assetId and version triple gives 404 with no body; an
        // absent query parameter reaches the model as null.
        if (template != null)
        {
            return Response.status(Response.Status.OK)
                           .entity(template)
                           .build();
        }
        else
        {
            return Response.status(Response.Status.NOT_FOUND)
                           .build();
        }
    }

    private boolean invalidOrganizationId(String organizationId, Long apiId)
    {
        // True only when the organization is neither the shared fake sub-organization id nor
        // registered for the API. Example: org O1 that owns API 5 gives false, org O2 that does
        // not gives true, and the sub-organization id gives false for any API.
        return !organizationId.equals(FakeApiModel.FAKE_SUBORGANIZATION_ID) && !FakeApiModel.fakeModel().hasApiWithOrgId(apiId, organizationId);
    }

    private boolean inexistentApi(Long environmentApiId)
    {
        // True when the model has no FakeApi for the id, which makes getApiClients answer 403.
        return FakeApiModel.fakeModel().getApi(environmentApiId) == null;
    }

    private boolean isValidToken(String candidate)
    {
        // Core-services token check, as opposed to validatePortalToken, which the API, activation
        // and template endpoints use.
        return FakeApiModel.fakeModel().validateToken(candidate);
    }
}
