/*
 * Tests for the OAuth2 client object store, which looks clients up through a ClientsRepository and
 * caches them in an object store. A fake repository replaces the platform lookup. It counts calls
 * and fails the next calls with queued HTTP statuses, so each test can check which failures are
 * retried, which are answered from the cache and which evict an entry. Two system properties set
 * the cache lifetime and persistence. They are cleared after every test because each new
 * OAuth2Configuration reads them.
 */
package com.garletia.anypoint.extension.oauth2.os;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.anypoint.extension.oauth2.client.provider.config.OAuth2Configuration;
import com.garletia.anypoint.extension.oauth2.connection.OAuth2ObjectStoreManagerProvider;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.mule.runtime.gw.api.client.ClientsRepository;
import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.mule.runtime.api.store.InMemoryObjectStoreManager;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;

public class OAuth2ClientStoreTestCase {

  private static final String TTL = "anypoint.oauth_provider.cache_ttl_days";
  private static final String PERSISTENCE = "anypoint.oauth_provider.cache_persistence_enabled";

  private final FakeRepository repository = new FakeRepository();

  @After
  public void clearProperties() {
    System.clearProperty(TTL);
    System.clearProperty(PERSISTENCE);
  }

  @Test
  public void looksClientsUpOnThePlatformAndCachesThem() throws Exception {
    ObjectStore<Client> store = connect();
    Client client = store.retrieve("a");
    assertEquals("a", client.getClientId());
    assertEquals("secret-a", client.getClientSecret());
    // The looked-up client becomes a confidential client with five authorized grant types and the
    // platform's redirect URIs.
    assertEquals(ClientType.CONFIDENTIAL, client.getType());
    assertEquals(singletonList("http://a/cb"), client.getRedirectUris());
    assertEquals(5, client.getAuthorizedGrantTypes().size());
    assertTrue(store.contains("a"));
    // An unknown id gets a 404 from the fake, so contains is false and retrieve fails.
    assertFalse(store.contains("unknown"));
    assertNotFound(store, "unknown");
    // Only the client that was found is cached; the failed lookup leaves no key.
    assertEquals(singletonList("a"), store.allKeys());
    assertEquals("secret-a", store.retrieveAll().get("a").getClientSecret());
  }

  @Test
  public void unauthorizedIsRetriedOnceThenTakenAsOffline() throws Exception {
    ObjectStore<Client> store = connect();
    // With one 401 queued, the first call fails and one retry succeeds, making two calls in all.
    repository.statuses.add(401);
    assertEquals("a", store.retrieve("a").getClientId());
    assertEquals(2, repository.calls);
    // With four 401s queued, calls three and four both fail. After that one retry the platform is
    // treated as offline, and a is answered from the cache.
    repository.statuses.addAll(asList(401, 401, 401, 401));
    assertEquals("a", store.retrieve("a").getClientId());
    assertEquals(4, repository.calls);
    // The two 401s still queued are used up by b, which has no cache entry, so it is not found.
    assertNotFound(store, "b");
  }

  @Test
  public void serverErrorsAndTooManyRequestsAnswerFromCache() throws Exception {
    ObjectStore<Client> store = connect();
    store.retrieve("a");
    // Each of these errors costs one call with no retry. 503 answers a from the cache, 429 answers
    // contains from the cache, and 500 leaves the uncached b not found. That makes 1 + 3 = 4
    // calls.
    repository.statuses.addAll(asList(503, 429, 500));
    assertEquals("a", store.retrieve("a").getClientId());
    assertTrue(store.contains("a"));
    assertNotFound(store, "b");
    assertEquals(4, repository.calls);
  }

  @Test
  public void unknownClientEvictsCachedEntry() throws Exception {
    ObjectStore<Client> store = connect();
    store.retrieve("a");
    // A 404 for a cached client removes the entry instead of serving it.
    repository.clients.remove("a");
    assertNotFound(store, "a");
    assertTrue(store.allKeys().isEmpty());
    // With the entry gone, the 503 leaves nothing to fall back to.
    repository.statuses.add(503);
    assertNotFound(store, "a");
  }

  @Test
  public void expiredEntriesAreNotServed() throws Exception {
    // The TTL is a tiny fraction of a day. Once the 503 sends retrieve to the cache, the entry
    // must not be served and must be gone from allKeys.
    System.setProperty(TTL, "0.00001");
    ObjectStore<Client> store = connect();
    store.retrieve("a");
    repository.statuses.add(503);
    assertNotFound(store, "a");
    assertTrue(store.allKeys().isEmpty());
  }

  @Test
  public void ttlIsReadInDaysFallingBackToThirty() {
    System.setProperty(TTL, "1.5");
    // 1.5 days is 1.5 × 86,400,000 = 129,600,000 ms.
    assertEquals(129600_000L, new OAuth2Configuration().expirationPeriod().toMillis());
    // Zero, negative and unparsable values all fall back to 30 days, which is 2,592,000,000 ms.
    for (String invalid : asList("0", "-2", "garbage")) {
      System.setProperty(TTL, invalid);
      assertEquals(2592000_000L, new OAuth2Configuration().expirationPeriod().toMillis());
    }
  }

  @Test
  public void persistenceIsOnUnlessSetToAnotherValueThanTrue() throws Exception {
    // With the property unset, the store is persistent.
    assertTrue(connect().isPersistent());
    // Surrounding spaces and letter case are ignored.
    System.setProperty(PERSISTENCE, " TRUE ");
    assertTrue(new OAuth2Configuration().persistenceEnabled());
    // Any other value, even yes, turns persistence off.
    System.setProperty(PERSISTENCE, "yes");
    assertFalse(connect().isPersistent());
  }

  /**
   * Builds a fresh provider on each call, but every store shares this test's fake repository, so
   * call counts add up across stores.
   */
  private ObjectStore<Client> connect() throws Exception {
    OAuth2ObjectStoreManagerProvider provider = new OAuth2ObjectStoreManagerProvider();
    // Both dependencies are private fields, set here by reflection before connect is called.
    inject(provider, "objectStoreManager", new InMemoryObjectStoreManager());
    inject(provider, "clientsRepository", repository);
    return provider.connect().getObjectStore("clients");
  }

  private static void inject(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  private static void assertNotFound(ObjectStore<Client> store, String id) throws Exception {
    try {
      store.retrieve(id);
      fail();
    } catch (ObjectDoesNotExistException e) {
      // The message must start with the id followed by " was not found".
      assertTrue(e.getMessage().startsWith(id + " was not found"));
    }
  }

  /**
   * Answers from its map (404 when absent), unless a status is queued for the call.
   */
  private static class FakeRepository implements ClientsRepository {

    /**
     * Clients the fake knows; removing one makes later lookups answer 404.
     */
    final Map<String, CoreServicesClient> clients = new HashMap<>();
    /**
     * Statuses that fail the next calls, one taken per call in queue order.
     */
    final Deque<Integer> statuses = new ArrayDeque<>();
    /**
     * Counts every getBy call, failed ones included.
     */
    int calls;

    FakeRepository() {
      clients.put("a", new CoreServicesClient("a", "secret-a", singletonList("http://a/cb")));
    }

    @Override
    public CoreServicesClient getBy(String id) throws ClientsRepositoryException {
      calls++;
      // A queued status wins even when the client exists.
      Integer status = statuses.poll();
      if (status != null || !clients.containsKey(id)) {
        throw new ClientsRepositoryException(status != null ? status : 404);
      }
      return clients.get(id);
    }
  }
}
