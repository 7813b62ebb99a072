/*
 * Adapts the clients repository to the provider contract by mapping each repository failure to
 * either an empty result or PlatformOfflineException.
 */
package com.garletia.anypoint.extension.oauth2.client.provider;

import com.garletia.anypoint.extension.oauth2.client.connection.PlatformOfflineException;
import com.garletia.mule.runtime.gw.api.client.ClientsRepository;
import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRepositoryProvider implements ClientProvider {

  protected static final Logger LOGGER = LoggerFactory.getLogger(ClientRepositoryProvider.class);

  private final ClientsRepository clientsRepository;

  public ClientRepositoryProvider(ClientsRepository clientsRepository) {
    this.clientsRepository = clientsRepository;
  }

  @Override
  public Optional<CoreServicesClient> getById(String id) throws PlatformOfflineException {
    return getById(id, true);
  }

  /**
   * A 401 is retried once. For example, 401 then 401 throws offline, 401 then 404 returns empty,
   * 503 or 429 throws at once without a retry, and 404 returns empty.
   */
  private Optional<CoreServicesClient> getById(String id, boolean shouldRetry) throws PlatformOfflineException {
    try {
      return Optional.of(clientsRepository.getBy(id));
    } catch (ClientsRepositoryException ex) {
      // This call only logs and its returned exception is discarded, so every repository failure
      // is logged before it is classified.
      offline(shouldRetry, ex);
      if (ex.getStatus() == 401) {
        if(shouldRetry) {
          return getById(id, false);
        } else {
          throw offline(shouldRetry, ex);
        }
      } else if(isOffline(ex)) {
        throw offline(shouldRetry, ex);
      } else {
        return Optional.empty();
      }
    }
  }

  /**
   * Status 500 and above, and 429, count as offline, so a caching caller falls back to its cache
   * instead of reporting not found.
   */
  private boolean isOffline(ClientsRepositoryException ex) {
    return ex.getStatus() >= 500 || ex.getStatus() == 429;
  }

  private PlatformOfflineException offline(boolean retry, Exception e) {
    LOGGER.info(String.format("Rest client failed (retryMode=%s) with error %s.", retry, e));
    return new PlatformOfflineException(e);
  }

}
