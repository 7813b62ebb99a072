// Stand-in for the gateway runtime's cluster-wide API configuration cache; the cluster runtime is not here.
package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastManager;

import org.mule.runtime.api.lock.LockFactory;

public class DistributedApiConfigurationCache implements ApiConfigurationCache {

  public DistributedApiConfigurationCache(DefaultApiService apiService, PolicySetDeploymentService policySetDeploymentService,
                                          ContractSnapshots contractSnapshots, LockFactory lockFactory, HazelcastManager hazelcastManager,
                                          MapDBContractRepository contractRepository) {
  }

  @Override
  public void initialise(ApiTrackingService apiTrackingService) {
    throw new UnsupportedOperationException("The gateway runtime's cluster cache is not here");
  }
}
