/*
 * Builds the provider chain used by the client store: a repository-backed provider inside a
 * caching provider. The cache is the given object store, decorated with time-based expiry. The
 * expiry period is read from system properties each time create runs.
 */
package com.garletia.anypoint.extension.oauth2.client.provider;

import com.garletia.anypoint.extension.oauth2.client.provider.config.OAuth2Configuration;
import com.garletia.mule.runtime.gw.api.client.ClientsRepository;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;
import com.garletia.mule.runtime.gw.api.expirable.Expirable;
import com.garletia.mule.runtime.gw.api.expirable.ExpirableObjectFactory;
import com.garletia.mule.runtime.gw.api.expirable.os.ExpirableObjectStore;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import org.mule.runtime.api.store.ObjectStore;

public class ClientProviderFactory {

  private ObjectStore<Expirable<CoreServicesClient>> objectStore;

  public ClientProviderFactory(ObjectStore<Expirable<CoreServicesClient>> objectStore) {
    this.objectStore = objectStore;
  }

  /**
   * Each call builds a new chain, but all the chains share the same underlying object store.
   */
  public ClientProvider create(ClientsRepository clientsRepository) {
    return new CacheClientProvider(new ClientRepositoryProvider(clientsRepository),
                                   new ExpirableObjectStore<>(objectStore, expirableObjectFactory()));
  }

  private ExpirableObjectFactory<CoreServicesClient> expirableObjectFactory() {
    Period expirationPeriod = new OAuth2Configuration().expirationPeriod();
    // The start time is taken once, when this method runs, and is passed with the system clock to
    // the fixed time frame factory.
    TimeFrameFactory timeFrameFactory = TimeFrameFactory.fixed(Clock.system(), DateTime.now());
    return ExpirableObjectFactory.timeExpirableFactory(timeFrameFactory, expirationPeriod);
  }

}
