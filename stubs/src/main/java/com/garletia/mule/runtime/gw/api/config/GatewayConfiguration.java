// Stand-in for the gateway runtime's configuration, read from system properties by the absent runtime.
package com.garletia.mule.runtime.gw.api.config;

public class GatewayConfiguration {

  public PlatformClientConfiguration platformClient() {
    throw new UnsupportedOperationException("The gateway runtime's configuration is not here");
  }

  public OnApiDeletedConfiguration onApiDeletedConfiguration() {
    throw new UnsupportedOperationException("The gateway runtime's configuration is not here");
  }
}
