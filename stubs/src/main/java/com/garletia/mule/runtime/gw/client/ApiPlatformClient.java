// Stand-in for the gateway runtime's platform client; the runtime that talks to the platform is not here.
package com.garletia.mule.runtime.gw.client;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.client.response.PlatformResponse;

import java.net.URISyntaxException;

/**
 * Every method here throws UnsupportedOperationException, so no call reaches the platform in this
 * stub, unlike the gateway runtime's client, which talks to the platform.
 */
public class ApiPlatformClient {

  public void configure(GatewayConfiguration configuration) throws URISyntaxException {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public void connect() {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public boolean isConnected() {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public String getRootOrgId() {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public PlatformResponse activateEndpoint(String organizationId, String environmentId, long apiId) {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public PlatformResponse getApi(ApiKey apiKey, String entityTag) {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public PlatformResponse getApiClients(String organizationId, String environmentId, long apiId, String entityTag) {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public PolicyTemplateDto getPolicyTemplateMetadata(PolicyTemplateKey key) {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public void cleanConnections() {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }

  public void shutdown() {
    throw new UnsupportedOperationException("The gateway runtime's platform client is not here");
  }
}
