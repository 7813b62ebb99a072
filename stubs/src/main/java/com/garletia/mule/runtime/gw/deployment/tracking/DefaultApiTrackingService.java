// Stand-in for the gateway runtime's service that tracks APIs on the platform; that runtime is not here.
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.List;

public class DefaultApiTrackingService implements ApiTrackingService {

  public DefaultApiTrackingService(DefaultApiService apiService, PolicySetDeploymentService policySetDeploymentService,
                                   ApiConfigurationCache apiConfigurationCache, ContractSnapshots contractSnapshots,
                                   Object platformClient, OnApiDeletedConfiguration onApiDeletedConfiguration) {
  }

  @Override
  public List<Api> getTrackedApis() {
    throw new UnsupportedOperationException("The gateway runtime's tracking is not here");
  }

  @Override
  public List<Api> getTrackedApisRequiringContracts() {
    throw new UnsupportedOperationException("The gateway runtime's tracking is not here");
  }

  @Override
  public List<Api> getFailedTrackingApis() {
    throw new UnsupportedOperationException("The gateway runtime's tracking is not here");
  }
}
