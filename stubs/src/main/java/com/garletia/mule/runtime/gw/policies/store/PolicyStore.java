// Stand-in for the gateway runtime's store of policy definitions.
package com.garletia.mule.runtime.gw.policies.store;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.List;

public interface PolicyStore {

  void store(PolicyDefinition policyDefinition);

  List<PolicyDefinition> load();
}
