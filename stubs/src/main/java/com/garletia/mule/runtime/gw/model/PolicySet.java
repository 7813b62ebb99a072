// Stand-in for the gateway runtime's set of policies of an API, with where the set came from.
package com.garletia.mule.runtime.gw.model;

import java.util.List;

public class PolicySet {

  public enum PolicySetOrigin {
    PLATFORM, FILE_SYSTEM
  }

  private final List<PolicyDefinition> policyDefinitions;
  private final PolicySetOrigin origin;

  public PolicySet(List<PolicyDefinition> policyDefinitions, PolicySetOrigin origin) {
    this.policyDefinitions = policyDefinitions;
    this.origin = origin;
  }

  public List<PolicyDefinition> getPolicyDefinitions() {
    return policyDefinitions;
  }

  public boolean isFromPlatform() {
    return origin == PolicySetOrigin.PLATFORM;
  }
}
