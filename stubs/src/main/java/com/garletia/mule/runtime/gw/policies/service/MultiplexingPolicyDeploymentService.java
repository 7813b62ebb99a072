// Stand-in for the gateway runtime's service that deploys, updates and removes policies.
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public interface MultiplexingPolicyDeploymentService {

  void newPolicy(PolicyDefinition policyDefinition);

  void updatePolicy(PolicyDefinition previous, PolicyDefinition updated);

  void removePolicyById(String policyId);
}
