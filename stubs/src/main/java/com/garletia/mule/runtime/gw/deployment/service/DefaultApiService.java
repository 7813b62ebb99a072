// Stand-in for the gateway runtime's service that finds the APIs of deployed applications; that runtime is not here.
package com.garletia.mule.runtime.gw.deployment.service;

import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class DefaultApiService {

  public DefaultApiService(DeploymentService deploymentService) {
  }

  public void addDeploymentListener(ApiDeploymentListener listener) {
    throw new UnsupportedOperationException("The gateway runtime's API service is not here");
  }

  public void onArtifactInitialised(String artifactName, Registry registry) {
    throw new UnsupportedOperationException("The gateway runtime's API service is not here");
  }

  public void onDeploymentSuccess(String artifactName) {
    throw new UnsupportedOperationException("The gateway runtime's API service is not here");
  }
}
