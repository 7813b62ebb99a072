/*
 * Object store manager that answers every store request with the same OAuth2 client store, which
 * is built once in the constructor. Store names and settings passed in are ignored, and disposing
 * a store does nothing.
 */
package com.garletia.anypoint.extension.oauth2.os;

import com.garletia.mule.runtime.gw.api.client.ClientsRepository;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;

public class OAuth2ObjectStoreManager implements ObjectStoreManager {

  private final OAuth2ClientStore oAuth2ClientStore;

  public OAuth2ObjectStoreManager(ObjectStoreManager objectStoreManager, ClientsRepository clientsRepository) {
    oAuth2ClientStore = new OAuth2ClientStore(objectStoreManager, clientsRepository);
  }

  /**
   * The unchecked cast returns the client store whatever type the caller asks for, so callers must
   * treat it as a store of Client values.
   */
  public <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name) {
    return (T) oAuth2ClientStore;
  }

  public <T extends ObjectStore<? extends Serializable>> T createObjectStore(String name,
                                                                             ObjectStoreSettings objectStoreSettings) {
    return (T) oAuth2ClientStore;
  }

  @Override
  public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name,
                                                                                  ObjectStoreSettings objectStoreSettings) {
    return (T) oAuth2ClientStore;
  }

  public void disposeStore(String name) {}
}
