/*
 * Wraps another client provider and copies its answers into an object store, so that lookups can
 * still be answered when the nested provider reports the platform offline. Each successful lookup
 * writes the client into the cache. Each lookup that comes back empty removes any cached entry, so
 * the cache follows the remote source. Only a PlatformOfflineException from the nested provider
 * switches to the cache. Store errors are logged and swallowed.
 */
package com.garletia.anypoint.extension.oauth2.client.provider;

import com.garletia.anypoint.extension.oauth2.client.connection.PlatformOfflineException;
import com.garletia.modules.oauth2.provider.api.client.NoSuchClientException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;

import java.util.Optional;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheClientProvider implements ClientProvider {

  protected static final Logger LOGGER = LoggerFactory.getLogger(CacheClientProvider.class);

  private final ClientProvider provider;
  private ObjectStore<CoreServicesClient> clientsCache;

  public CacheClientProvider(ClientProvider nestedClientProvider,
                             ObjectStore<CoreServicesClient> clientStore) {
    this.clientsCache = clientStore;
    this.provider = nestedClientProvider;
  }

  /**
   * Never throws PlatformOfflineException: when the nested provider is offline, the caller gets
   * the cached client or empty.
   */
  @Override
  public Optional<CoreServicesClient> getById(String id) {
    try {
      Optional<CoreServicesClient> providerClient = provider.getById(id);
      if (providerClient.isPresent()) {
        storeQuietly(id, providerClient.get());
      } else {
        removeQuietly(id);
      }
      return providerClient;
    } catch (PlatformOfflineException platformOfflineException) {
      LOGGER.info(String.format("Connectivity has been lost, trying to retrieve Client from cache: %s",
                                platformOfflineException));
      return tryWithCache(id);
    }
  }

  /**
   * Returns empty both when the id is absent and when the store fails, so callers cannot tell a
   * store error from a cache miss.
   */
  protected Optional<CoreServicesClient> tryWithCache(String id) throws NoSuchClientException {
    try {
      if (clientsCache.contains(id)) {
        LOGGER.info(String.format("Entry with id %s has been found on cache.", id));
        return Optional.of(clientsCache.retrieve(id));
      } else {
        LOGGER.info(String.format("Entry with id %s was not present on cache.", id));
      }
    } catch (ObjectStoreException e) {
      LOGGER.error(String.format("Could not retrieve client with id %s in %s cache.",
                                 id, getClass().getSimpleName()), e);
    }
    return Optional.empty();
  }

  /**
   * A store failure is only logged, so the lookup still returns the fresh client and the cache
   * keeps whatever it held before.
   */
  protected void storeQuietly(String id, CoreServicesClient providerClient) {
    try {
      clientsCache.store(id, providerClient);
    } catch (ObjectStoreException e) {
      LOGGER.error(String.format("Could not store client with id %s in %s cache.",
                                 id, getClass().getSimpleName()), e);
    }
  }

  /**
   * Checks contains first, so removing an id that was never cached is a no-op; a failure here is
   * logged and not rethrown.
   */
  private void removeQuietly(String id) {
    try {
      if (clientsCache.contains(id)) {
        clientsCache.remove(id);
        LOGGER.info(String.format("Client id %s removed from cache.", id));
      }
    } catch (ObjectStoreException e) {
      LOGGER.error("Could not remove entry of id " + id + " in the store of " + getClass().getSimpleName());
    }
  }
}
