// Stand-in for the runtime host's deployment service: the applications it deploys, redeploys and undeploys.
package org.mule.runtime.module.deployment.api;

import java.util.List;

import org.mule.runtime.deployment.model.api.application.Application;

public interface DeploymentService {

  Application findApplication(String appName);

  List<Application> getApplications();

  void redeploy(String appName);

  void undeploy(String appName);
}
