// Stand-in for the gateway runtime's error on a configuration value it cannot read.
package com.garletia.mule.runtime.gw.api.exception;

public class GatewayConfigurationException extends RuntimeException {

  public GatewayConfigurationException(String message) {
    super(message);
  }
}
