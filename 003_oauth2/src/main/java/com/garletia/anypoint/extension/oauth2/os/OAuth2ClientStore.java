/*
 * Exposes platform OAuth2 clients as a Mule object store that callers can only read. Lookups go
 * through the caching provider chain, whose cache is the "_agwClients" store created here. Each
 * resolved client is turned into a confidential OAuth2 client that allows five fixed grant types.
 * Store, remove and clear do nothing, while key listing and bulk retrieval read the cache directly
 * instead of the remote source.
 */
package com.garletia.anypoint.extension.oauth2.os;

import com.garletia.anypoint.extension.oauth2.client.connection.PlatformOfflineException;
import com.garletia.anypoint.extension.oauth2.client.provider.ClientProvider;
import com.garletia.anypoint.extension.oauth2.client.provider.ClientProviderFactory;
import com.garletia.anypoint.extension.oauth2.client.provider.config.OAuth2Configuration;
import com.garletia.modules.oauth2.provider.api.Constants;
import com.garletia.modules.oauth2.provider.api.client.Client;
import com.garletia.modules.oauth2.provider.api.client.ClientType;
import com.garletia.mule.runtime.gw.api.client.ClientsRepository;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;
import com.garletia.mule.runtime.gw.api.expirable.Expirable;
import com.garletia.mule.runtime.gw.api.functional.StreamsInMaps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.stereotype.Stereotype;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeDsl(
    allowTopLevelDefinition = true,
    allowInlineDefinition = false,
    substitutionGroup = "mule:global-abstract-object-store",
    baseType = "mule:abstractObjectStoreType"
)
@Stereotype(OAuth2Stereotype.class)
public class OAuth2ClientStore implements ObjectStore<Client> {

  protected static final Logger LOGGER = LoggerFactory.getLogger(OAuth2ClientStore.class);

  private final ClientProvider clientProvider;
  private final ObjectStore<Expirable<CoreServicesClient>> expirableClientsObjectStore;

  public OAuth2ClientStore(ObjectStoreManager osManager, ClientsRepository clientsRepository) {
    // Entry TTL and expiration interval are both set to zero here; the factory wraps this store
    // with time-based expiry, and persistence follows the cache_persistence_enabled property.
    expirableClientsObjectStore = osManager
        .getOrCreateObjectStore(
                                "_agwClients",
                                ObjectStoreSettings.builder().entryTtl(0L).expirationInterval(0L).persistent(isEnabled()).build());
    // The provider is built on this same store instance, so the clients it caches are the ones
    // allKeys and retrieveAll return.
    clientProvider = new ClientProviderFactory(expirableClientsObjectStore).create(clientsRepository);
  }

  @Override
  public boolean contains(String clientId) {
    try {
      return clientProvider.getById(clientId).isPresent();
    } catch (PlatformOfflineException e) {
      return false;
    }
  }

  @Override
  public Client retrieve(String clientId) throws ObjectDoesNotExistException {
    try {
      Optional<CoreServicesClient> byId = clientProvider.getById(clientId);
      if (byId.isPresent()) {
        return byId.map(this::toOAuthClient).get();
      }
    } catch (PlatformOfflineException e) {
      LOGGER.trace("Platform is offline to retrieve client with id: {}.", clientId);
    }
    throw new ObjectDoesNotExistException(I18nMessageFactory.createStaticMessage(clientId
        + " was not found in Anypoint Platform."));
  }

  /**
   * Clients enter the cache only as a side effect of lookups; writes here are ignored, and remove
   * always returns null.
   */
  @Override
  public void store(String key, Client client) {}

  @Override
  public Client remove(String key) {
    return null;
  }

  @Override
  public boolean isPersistent() {
    return expirableClientsObjectStore.isPersistent();
  }

  public void clear() {}

  public void open() {}

  public void close() {

  }

  @Override
  public List<String> allKeys() throws ObjectStoreException {
    return expirableClientsObjectStore.allKeys();
  }

  @Override
  public Map<String, Client> retrieveAll() throws ObjectStoreException {
    return expirableClientsObjectStore.retrieveAll().entrySet().stream()
        .collect(StreamsInMaps
            .mapWithValues(c -> this.toOAuthClient(c.getValue().value())));
  }

  private boolean isEnabled() {
    return new OAuth2Configuration().persistenceEnabled();
  }

  /**
   * Only the id, secret and redirection URIs are copied; the type is always confidential and the
   * grant set is fixed, whatever the remote client holds.
   */
  private Client toOAuthClient(CoreServicesClient c) {
    return new Client(c.id(), c.secret(), ClientType.CONFIDENTIAL, c.redirectionUris(), allGrantTypes(), null);
  }

  private HashSet<Constants.RequestGrantType> allGrantTypes() {
    return new HashSet<>(Arrays.asList(Constants.RequestGrantType.AUTHORIZATION_CODE,
                                       Constants.RequestGrantType.CLIENT_CREDENTIALS,
                                       Constants.RequestGrantType.PASSWORD,
                                       Constants.RequestGrantType.REFRESH_TOKEN,
                                       Constants.RequestGrantType.TOKEN));
  }
}
