// Stand-in for the gateway runtime's service that applies a set of policies to an API.
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public interface PolicySetDeploymentService {

  void policiesForApi(ApiKey apiKey, PolicySet policySet);

  void conciliatePolicies(ApiKey apiKey, List<PolicyDefinition> policyDefinitions);

  ImmutableMap<ApiKey, List<PolicyDefinition>> storedOnlinePoliciesByApi();
}
