// Stand-in for the gateway runtime's configuration of a policy: its parameters by name.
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
