// Stand-in for the gateway runtime's configuration values of a policy.
package com.garletia.mule.runtime.gw.model;

import java.util.Map;

public class PolicyConfiguration {

  private final Map<String, Object> configuration;

  public PolicyConfiguration(Map<String, Object> configuration) {
    this.configuration = configuration;
  }

  public Map<String, Object> getConfiguration() {
    return configuration;
  }
}
