// Stand-in for the gateway runtime's policy: a deployed policy definition.
package com.garletia.mule.runtime.gw.policies;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public interface Policy {

  PolicyDefinition getPolicyDefinition();
}
