// Stand-in for the gateway runtime's policy store: keeps the stored definitions, in memory.
package com.garletia.mule.runtime.gw.policies.store;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.ArrayList;
import java.util.List;

public class DefaultPolicyStore implements PolicyStore {

  private final List<PolicyDefinition> definitions = new ArrayList<>();

  public DefaultPolicyStore(EncryptedPropertiesSerializer serializer) {
    // The definitions stay in memory, so nothing is serialized.
  }

  @Override
  public synchronized void store(PolicyDefinition policyDefinition) {
    definitions.add(policyDefinition);
  }

  @Override
  public synchronized List<PolicyDefinition> load() {
    return new ArrayList<>(definitions);
  }
}
