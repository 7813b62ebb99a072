// Stand-in for the gateway runtime's store of downloaded policy templates, kept in the absent runtime's home.
package com.garletia.mule.runtime.gw.policies.store;

import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateAssets;

import java.util.List;

public class PolicyTemplateStore {

  public List<PolicyTemplateAssets> getAllTemplateAssets() {
    throw new UnsupportedOperationException("The gateway runtime's home is not here");
  }
}
