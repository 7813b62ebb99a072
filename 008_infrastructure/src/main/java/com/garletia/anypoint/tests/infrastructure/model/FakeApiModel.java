/*
 * Holds the shared in-memory state behind a fake platform, reached through the eagerly created
 * singleton fakeModel(). Tests seed APIs, clients per API id, policy templates and shard
 * manifests, and read back recorded HTTP and metrics events. Status and response fields start at
 * 200 or their defaults, and tests can override them. The collections are plain lists and maps
 * with no synchronization. clear() resets every field to its starting value, including the token,
 * so calling it between tests keeps one test's setup from leaking into the next.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeApiModel {

  public static final String FAKE_ORGANIZATION_ID = "18763a84-2c40-4988-a75c-164f0335b7b5";
  public static final String FAKE_SUBORGANIZATION_ID = "d83b3280-4ea8-4c3b-a8a2-ec6e589574f4";
  protected static final Logger LOGGER = LoggerFactory.getLogger(FakeApiModel.class);
  private static final FakeOrganization FAKE_ORGANIZATION =
      new FakeOrganization("Acme, Inc.", FAKE_ORGANIZATION_ID, "acme.com");
  private static final FakeUser FAKE_USER =
      new FakeUser("john.doe", "john.doe", "john.doe@acme.com", "John", "Doe",
                   FAKE_ORGANIZATION);
  /**
   * FAKE_OWNERLESS_ME differs only in having a null user; setMe lets a test switch between the
   * two.
   */
  public static final FakeMe FAKE_ME = new FakeMe(FAKE_USER, FAKE_SUBORGANIZATION_ID);
  public static final FakeMe FAKE_OWNERLESS_ME = new FakeMe(null, FAKE_SUBORGANIZATION_ID);
  private static final FakeApiModel instance = new FakeApiModel();
  private static final int OK_STATUS = org.apache.http.HttpStatus.SC_OK;
  private final List<FakeHttpEvent> events = new ArrayList<>();
  private final List<String> metricsEvents = new ArrayList<>();
  /**
   * Keyed by API id; setClients replaces the whole list for an id instead of appending to it.
   */
  private final Map<Long, List<FakeApiClient>> clients = new HashMap<>();
  private final Map<Long, FakeApi> apis = new HashMap<>();
  private final List<FakePolicyTemplate> templates = new ArrayList<>();
  private final Map<Long, FakeShardManifest> shardManifests = new HashMap<>();

  private boolean shardsEnabled = false;
  private String token;
  /**
   * Every status field below starts at 200 and is set back to 200 by clear().
   */
  private int getApiResourceStatus = OK_STATUS;
  private int getContractsStatus = OK_STATUS;
  private int platformLoginStatus = OK_STATUS;
  private boolean platformLoginIncludeRootOrgId = true;
  private boolean getApiResourceValidResponse = true;
  private int coreServicesMeStatus = OK_STATUS;
  private FakeMe coreServicesMeResponse = FAKE_ME;
  private int coreServicesTokenStatus = OK_STATUS;
  /**
   * Source of the random id strings given to created APIs; see getNewId.
   */
  private Random random = new Random();

  public static FakeApiModel fakeModel() {
    return instance;
  }

  public void addEvent(FakeHttpEvent event) {
    events.add(event);
  }

  public void addMetricsEvent(String event) {
    metricsEvents.add(event);
  }

  public List<FakeHttpEvent> getEvents() {
    return events;
  }

  public List<String> getMetricsEvents() {
    return metricsEvents;
  }

  /**
   * Throws IndexOutOfBoundsException when no event has been recorded.
   */
  public FakeHttpEvent getFirstEvent() {
    return events.get(0);
  }

  public void setGetApiResourceStatus(int status) {
    this.getApiResourceStatus = status;
  }

  public void setGetApiResourceValidResponse(boolean valid) {
    this.getApiResourceValidResponse = valid;
  }

  public Boolean isGetApiResourceValidResponse() {
    return this.getApiResourceValidResponse;
  }

  public int getApiResourceStatus() {
    return this.getApiResourceStatus;
  }

  /**
   * Uses the portal token rather than the plain token; for a token "t", the body is { "token":
   * "t-portal", "rootOrgId": "<FAKE_ORGANIZATION_ID>" }, and the rootOrgId part is dropped when
   * the flag is false.
   */
  public String getPlatformLoginResponse() {
    return platformLoginIncludeRootOrgId ?
        "{ \"token\": \"" + getPortalToken() + "\", \"rootOrgId\": \"" + FAKE_ORGANIZATION_ID + "\" }" :
        "{ \"token\": \"" + getPortalToken() + "\" }";

  }

  public void setPlatformLoginIncludeRootOrgId(boolean platformLoginIncludeRootOrgId) {
    this.platformLoginIncludeRootOrgId = platformLoginIncludeRootOrgId;
  }

  public int getPlatformLoginStatus() {
    return platformLoginStatus;
  }

  public void setPlatformLoginStatus(int platformLoginStatus) {
    this.platformLoginStatus = platformLoginStatus;
  }

  public int getCoreServicesMeStatus() {
    return coreServicesMeStatus;
  }

  public void setCoreServicesMeStatus(int status) {
    coreServicesMeStatus = status;
  }

  public int getContractsStatus() {
    return getContractsStatus;
  }

  public void setContractsStatus(int getContractsStatus) {
    this.getContractsStatus = getContractsStatus;
  }

  public FakeMe getMe() {
    return coreServicesMeResponse;
  }

  public void setMe(FakeMe me) {
    this.coreServicesMeResponse = me;
  }

  public void addPolicyTemplates(FakePolicyTemplate... templates) {
    this.templates.addAll(Arrays.asList(templates));
  }

  /**
   * Compares all three coordinates ignoring case and returns the first match, or null when none
   * matches.
   */
  public FakePolicyTemplate getPolicyTemplate(String groupId, String assetId, String version) {
    return templates.stream()
        .filter(fakePolicyTemplate -> fakePolicyTemplate.getAssetId().equalsIgnoreCase(assetId) &&
            fakePolicyTemplate.getGroupId().equalsIgnoreCase(groupId) &&
            fakePolicyTemplate.getVersion().equalsIgnoreCase(version))
        .findFirst()
        .orElse(null);
  }

  /**
   * Names are empty strings; the log line is written only by this overload.
   */
  public FakeApi createApi(Long apiId) {
    LOGGER.info("Creating API (" + apiId + ") in " + FakeApiModel.class.getSimpleName());
    return createApi(apiId, "", "", "");
  }

  /**
   * The two generated ids come from getNewId, so each lies in 0 to 9999 and the two can be equal;
   * an API already stored under apiId is replaced.
   */
  public FakeApi createApi(Long apiId, String instanceName, String versionName, String exchangeName) {
    FakeApi api = new FakeApi(apiId, instanceName, versionName, "", "", "", getNewId().toString(), getNewId().toString(),
                              "http", new ArrayList<>(), "anUri", 99L, exchangeName);
    apis.put(apiId, api);
    return api;
  }

  /**
   * Same as the four-argument overload, except that version fills the sixth constructor argument
   * instead of an empty string.
   */
  public FakeApi createApi(Long apiId, String instanceName, String versionName, String exchangeName, String version) {
    FakeApi api = new FakeApi(apiId, instanceName, versionName, "", "", version, getNewId().toString(),
                              getNewId().toString(), "http", new ArrayList<>(), "anUri", 99L, exchangeName);
    apis.put(apiId, api);
    return api;

  }

  public FakeApi getApi(Long apiId) {
    return apis.get(apiId);
  }

  /**
   * Returns this so calls can be chained.
   */
  public FakeApiModel setClients(Long apiId, List<FakeApiClient> clients) {
    LOGGER.info("Setting " + clients + " for API (" + apiId + ").");
    this.clients.put(apiId, clients);
    return this;
  }

  /**
   * Arrays.asList yields a fixed-size list, so adding to or removing from the stored list throws.
   */
  public FakeApiModel setClients(Long apiId, FakeApiClient... clients) {
    return setClients(apiId, Arrays.asList(clients));
  }

  public void setClients(ApiKey apiKey, FakeApiClient... clients) {
    setClients(apiKey.id(), clients);
  }

  /**
   * When no list is stored, returns a new empty list; adding to it does not register clients for
   * the API.
   */
  public List<FakeApiClient> getClients(Long apiId) {
    return clients.get(apiId) != null ? clients.get(apiId) : new ArrayList<>();
  }

  /**
   * Searches the client lists of every API and returns the first client whose id matches; the
   * filter compares the client id only.
   */
  public Optional<FakeApiClient> getClient(String orgId, String clientId) {
    return clients.entrySet().stream()
        .map(Map.Entry::getValue)
        .flatMap(Collection::stream)
        .filter(client -> client.getId().equals(clientId))
        .findFirst();
  }

  public void clearEvents() {
    events.clear();
  }

  public void clearMetricsEvents() {
    metricsEvents.clear();
  }

  /**
   * Created lazily as a random UUID and kept until clear() sets it back to null, after which the
   * next call creates a new one.
   */
  public String getToken() {
    if (token == null) {
      token = UUID.randomUUID().toString();
    }
    return token;
  }

  public void removeApi(Long id) {
    apis.remove(id);
  }

  public int getCoreServicesTokenStatus() {
    return coreServicesTokenStatus;
  }

  public void setCoreServicesTokenStatus(int statusCode) {
    coreServicesTokenStatus = statusCode;
  }

  /**
   * Derived from the plain token, so it changes whenever the token is regenerated.
   */
  String getPortalToken() {
    return getToken() + "-portal";
  }

  /**
   * candidate must be non-null, because equals is called on it.
   */
  boolean validateToken(String candidate) {
    return candidate.equals(getToken());
  }

  boolean validatePortalToken(String candidate) {
    return candidate.equals(getPortalToken());
  }

  public void setShardsEnabled(boolean enabled) {
    this.shardsEnabled = enabled;
  }

  public boolean isShardsEnabled() {
    return shardsEnabled;
  }

  public void setShardManifest(Long apiId, FakeShardManifest manifest) {
    shardManifests.put(apiId, manifest);
  }

  public FakeShardManifest getShardManifest(Long apiId) {
    return shardManifests.get(apiId);
  }

  /**
   * Returns an empty list when the API has no manifest or no shard has that id; the first shard
   * with the id wins.
   */
  public List<FakeApiClient> getShardClients(Long apiId, String shardId) {
    FakeShardManifest manifest = shardManifests.get(apiId);
    if (manifest == null) {
      return new ArrayList<>();
    }
    return manifest.getShards().stream()
        .filter(s -> s.getShardId().equals(shardId))
        .findFirst()
        .map(FakeShard::getClients)
        .orElse(new ArrayList<>());
  }

  /**
   * Returns null in the same two cases in which getShardClients returns an empty list.
   */
  public String getShardChecksum(Long apiId, String shardId) {
    FakeShardManifest manifest = shardManifests.get(apiId);
    if (manifest == null) {
      return null;
    }
    return manifest.getShards().stream()
        .filter(s -> s.getShardId().equals(shardId))
        .findFirst()
        .map(FakeShard::getChecksum)
        .orElse(null);
  }

  /**
   * Restores every field to its starting value, including FAKE_ME as the me response and shards
   * disabled.
   */
  public void clear() {
    apis.clear();
    clients.clear();
    events.clear();
    metricsEvents.clear();
    templates.clear();
    shardManifests.clear();
    shardsEnabled = false;
    token = null;
    getApiResourceStatus = OK_STATUS;
    getApiResourceValidResponse = true;
    platformLoginStatus = OK_STATUS;
    platformLoginIncludeRootOrgId = true;
    coreServicesMeStatus = OK_STATUS;
    coreServicesMeResponse = FAKE_ME;
    coreServicesTokenStatus = OK_STATUS;
    getContractsStatus = OK_STATUS;
  }

  /**
   * Returns a value from 0 to 9999 inclusive.
   */
  private Integer getNewId() {
    return random.nextInt(10000);
  }

  /**
   * organizationId must be non-null, because equals is called on it.
   */
  public boolean hasApiWithOrgId(Long apiId, String organizationId) {
    return organizationId.equals(apis.get(apiId).getOrganizationId());
  }
}
