// Stand-in for the gateway runtime's API deployment extension of the host: the fields the gateway's services live in, left unset because the gateway runtime that creates them is absent.
package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionServicesLifecycle;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.hdp.listener.HdpDeploymentListener;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import java.util.Optional;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.core.internal.lock.ServerLockFactory;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class ApiDeploymentCoreExtension implements MuleCoreExtension {

  private DeploymentService deploymentService;
  private ContractService contractService;
  private ApiService apiService;
  private ApiTrackingService apiTrackingService;
  private PolicySetDeploymentService policySetDeploymentService;
  private HdpDeploymentListener hdpDeploymentListener;
  private PlatformInteractionServicesLifecycle platformInteractionServicesLifecycle;
  private ContractSnapshots contractSnapshots;
  private Optional<GatewayMetricsAdapter> metricsCollector = Optional.empty();
  private HealthCheck healthCheck;

  public void setLockFactory(ServerLockFactory lockFactory) {
    // The gateway runtime that would take locks from the factory is not here.
  }

  public void setClusterCoreExtension(HazelcastClusterCoreExtension clusterCoreExtension) {
    // The gateway runtime that would work with the cluster is not here.
  }

  public void setContainerClassLoader(ArtifactClassLoader containerClassLoader) {
    // The gateway runtime that would load classes through the container is not here.
  }

  public void initialise() {
    // The gateway's services are created by the gateway runtime, which is not here.
  }

  public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
    // No gateway service is registered for the artifact: the gateway runtime is not here.
  }

  public ApiService getApiService() {
    return apiService;
  }

  public HealthCheck healthCheck() {
    return healthCheck;
  }
}
