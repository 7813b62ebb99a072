// Stand-in for the gateway runtime's session with the platform.
package com.garletia.mule.runtime.gw.client.session;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;

public interface ApiPlatformSession {

  ApiResponse getApi(ApiKey apiKey);

  ApiClientsResponse getApiClients(String organizationId, String environmentId, long apiId, String entityTag);

  void activateEndpoint(String organizationId, String environmentId, long apiId);

  ApiPlatformSessionMetadata metadata();
}
