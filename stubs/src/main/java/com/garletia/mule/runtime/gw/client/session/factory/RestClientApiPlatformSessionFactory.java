// Stand-in for the gateway runtime's factory of sessions over its platform client.
package com.garletia.mule.runtime.gw.client.session.factory;

import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;

public class RestClientApiPlatformSessionFactory implements ApiPlatformSessionFactory {

  private final ApiPlatformClient client;

  public RestClientApiPlatformSessionFactory(ApiPlatformClient client) {
    this.client = client;
  }

  @Override
  public ApiPlatformSession create() {
    // Throws in this stub; the runtime's factory returns a session.
    throw new UnsupportedOperationException("The gateway runtime's platform session is not here");
  }
}
