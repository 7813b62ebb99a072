/*
 * Connection provider that gives Mule one lazily built OAuth2 object store manager, wired with the
 * injected object store manager and clients repository. Because connect keeps the instance, every
 * connection shares one client store and one cache.
 */
package com.garletia.anypoint.extension.oauth2.connection;

import com.garletia.anypoint.extension.oauth2.os.OAuth2ObjectStoreManager;
import com.garletia.mule.runtime.gw.api.client.ClientsRepository;

import javax.inject.Inject;

import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.param.stereotype.Stereotype;

@Stereotype(ObjectStoreConnectionStereotype.class)
public class OAuth2ObjectStoreManagerProvider implements CachedConnectionProvider<OAuth2ObjectStoreManager> {

  @Inject
  private ObjectStoreManager objectStoreManager;

  @Inject
  private ClientsRepository clientsRepository;

  private OAuth2ObjectStoreManager oAuth2ObjectStoreManager;

  @Override
  public OAuth2ObjectStoreManager connect() {
    // The injected fields must already be set at the first connect, because they are captured then
    // and never read again.
    if (oAuth2ObjectStoreManager == null) {
      oAuth2ObjectStoreManager = new OAuth2ObjectStoreManager(objectStoreManager, clientsRepository);
    }
    return oAuth2ObjectStoreManager;
  }

  /**
   * Disconnect releases nothing and validate always succeeds, so the kept manager lives as long as
   * this provider.
   */
  @Override
  public void disconnect(OAuth2ObjectStoreManager objectStoreManager) {

  }

  @Override
  public ConnectionValidationResult validate(OAuth2ObjectStoreManager objectStoreManager) {
    return ConnectionValidationResult.success();
  }
}
