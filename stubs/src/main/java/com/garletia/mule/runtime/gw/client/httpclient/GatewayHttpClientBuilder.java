// Stand-in for the gateway runtime's builder of its HTTP client; the runtime's client is not here.
package com.garletia.mule.runtime.gw.client.httpclient;

import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.client.httpclient.connection.RestartableConnectionManager;

import javax.net.ssl.SSLContext;

public class GatewayHttpClientBuilder {

  public GatewayHttpClientBuilder withClientConfiguration(PlatformClientConfiguration configuration) {
    return this;
  }

  public GatewayHttpClientBuilder withSslValidationEnabled(boolean sslValidationEnabled) {
    return this;
  }

  /**
   * Always throws in this stub, unlike the gateway runtime's builder, which returns a client.
   */
  public GatewayHttpClient build() {
    throw new UnsupportedOperationException("The gateway runtime's HTTP client is not here");
  }

  protected RestartableConnectionManager setupConnectionManager() {
    throw new UnsupportedOperationException("The gateway runtime's HTTP client is not here");
  }

  protected SSLContext getSslContext() {
    throw new UnsupportedOperationException("The gateway runtime's HTTP client is not here");
  }
}
