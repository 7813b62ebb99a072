// Stand-in for the runtime host's test server: a home folder with its apps, domains and services folders, the core extensions it was given and starts and stops with itself, a deployment service working on the apps folder, and assertions on what that service did.
package org.mule.test.infrastructure.deployment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.service.api.manager.ServiceManager;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;

public class FakeMuleServer {

  private static final long DEPLOYMENT_TIMEOUT = 20_000;
  private static final long POLL_DELAY = 100;

  private final File muleHome;
  private final File appsDir;
  private final File servicesDir;
  private final List<MuleCoreExtension> coreExtensions;
  private final AppsFolderDeploymentService deploymentService;
  // The host starts the services unpacked in the services folder; the stand-in starts none.
  private final ServiceManager serviceManager = Collections::emptyList;

  public FakeMuleServer(String muleHomePath, List<MuleCoreExtension> coreExtensions) {
    this.muleHome = new File(muleHomePath);
    this.appsDir = createFolder("apps");
    createFolder("domains");
    this.servicesDir = createFolder("services");
    this.coreExtensions = coreExtensions;
    this.deploymentService = new AppsFolderDeploymentService(appsDir);
  }

  public File getMuleHome() {
    return muleHome;
  }

  public File getAppsDir() {
    return appsDir;
  }

  public File getServicesDir() {
    return servicesDir;
  }

  public void start() throws MuleException {
    coreExtensions.forEach(MuleCoreExtension::start);
    deploymentService.start();
  }

  public void stop() throws MuleException {
    deploymentService.stop();
    coreExtensions.forEach(MuleCoreExtension::stop);
  }

  /**
   * Forgets the deployments, failures and undeployments seen so far.
   */
  public void resetDeploymentListener() {
    deploymentService.resetRecords();
  }

  public void assertDeploymentSuccess(String appName) {
    await(appName, deploymentService::isDeployed, "Application " + appName + " was not deployed");
  }

  public void assertDeploymentFailure(String appName) {
    await(appName, deploymentService::hasFailed, "Application " + appName + " did not fail to deploy");
  }

  public void assertUndeploymentSuccess(String appName) {
    await(appName, deploymentService::isUndeployed, "Application " + appName + " was not undeployed");
  }

  private void await(String appName, Predicate<String> recorded, String failure) {
    new PollingProber(DEPLOYMENT_TIMEOUT, POLL_DELAY).check(new Probe() {

      @Override
      public boolean isSatisfied() {
        deploymentService.scan();
        return recorded.test(appName);
      }

      @Override
      public String describeFailure() {
        return failure;
      }
    });
  }

  private File createFolder(String name) {
    File folder = new File(muleHome, name);
    folder.mkdirs();
    return folder;
  }
}
