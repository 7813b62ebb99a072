// Stand-in for the gateway runtime's holder of its platform client.
package com.garletia.mule.runtime.gw.client.provider;

import com.garletia.mule.runtime.gw.client.ApiPlatformClient;

public interface ApiPlatformClientProvider {

  ApiPlatformClient getClient();
}
