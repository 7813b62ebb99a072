// Stand-in for the runtime host's deployment service: deploys each application jar put in the apps folder by unpacking it into a folder marked with an anchor file, undeploys an application whose anchor is removed, and records each outcome.
package org.mule.test.infrastructure.deployment;

import com.garletia.mule.runtime.gw.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;

class AppsFolderDeploymentService implements DeploymentService {

  private final File appsDir;
  private final Map<String, Application> applications = new LinkedHashMap<>();
  private final Set<String> deployed = new HashSet<>();
  private final Set<String> failed = new HashSet<>();
  private final Set<String> undeployed = new HashSet<>();
  private boolean started;

  AppsFolderDeploymentService(File appsDir) {
    this.appsDir = appsDir;
  }

  /**
   * Deploys the application folders left in the apps folder, then the jars.
   */
  synchronized void start() {
    started = true;
    for (File folder : files(File::isDirectory)) {
      deploy(folder.getName(), null);
    }
    scan();
  }

  synchronized void stop() {
    started = false;
    applications.clear();
  }

  /**
   * One pass of the host's watch on the apps folder, while started: new jars are deployed, and applications whose
   * anchor file is gone are undeployed.
   */
  synchronized void scan() {
    if (!started) {
      return;
    }
    for (File jar : files(file -> file.isFile() && file.getName().endsWith(".jar"))) {
      deploy(FilenameUtils.getBaseName(jar.getName()), jar);
    }
    for (String appName : new ArrayList<>(applications.keySet())) {
      if (!anchor(appName).exists()) {
        undeploy(appName);
      }
    }
  }

  private void deploy(String appName, File jar) {
    File folder = new File(appsDir, appName);
    try {
      if (jar != null) {
        org.apache.commons.io.FileUtils.deleteDirectory(folder);
        FileUtils.unzip(jar, folder);
      }
      org.apache.commons.io.FileUtils.touch(anchor(appName));
      applications.put(appName, new FolderApplication(appName, folder));
      deployed.add(appName);
    } catch (IOException e) {
      failed.add(appName);
    } finally {
      // A jar is taken once, whatever the outcome, as the host does with the archives it unpacks.
      org.apache.commons.io.FileUtils.deleteQuietly(jar);
    }
  }

  private File anchor(String appName) {
    return new File(appsDir, appName + "-anchor.txt");
  }

  private List<File> files(FileFilter filter) {
    File[] files = appsDir.listFiles(filter);
    return files == null ? new ArrayList<>() : Arrays.asList(files);
  }

  synchronized void resetRecords() {
    deployed.clear();
    failed.clear();
    undeployed.clear();
  }

  synchronized boolean isDeployed(String appName) {
    return deployed.contains(appName);
  }

  synchronized boolean hasFailed(String appName) {
    return failed.contains(appName);
  }

  synchronized boolean isUndeployed(String appName) {
    return undeployed.contains(appName);
  }

  @Override
  public synchronized Application findApplication(String appName) {
    return applications.get(appName);
  }

  @Override
  public synchronized List<Application> getApplications() {
    return new ArrayList<>(applications.values());
  }

  @Override
  public synchronized void redeploy(String appName) {
    Application application = applications.get(appName);
    application.stop();
    application.start();
    deployed.add(appName);
  }

  @Override
  public synchronized void undeploy(String appName) {
    applications.remove(appName);
    org.apache.commons.io.FileUtils.deleteQuietly(new File(appsDir, appName));
    org.apache.commons.io.FileUtils.deleteQuietly(anchor(appName));
    undeployed.add(appName);
  }

  private static class FolderApplication implements Application {

    private final String name;
    private final File location;

    FolderApplication(String name, File location) {
      this.name = name;
      this.location = location;
    }

    @Override
    public String getArtifactName() {
      return name;
    }

    @Override
    public File getLocation() {
      return location;
    }

    /**
     * The stand-in runs no application configuration, so the application's registry holds no object.
     */
    @Override
    public Registry getRegistry() {
      return new Registry() {

        @Override
        public <T> Optional<T> lookupByName(String name) {
          return Optional.empty();
        }

        @Override
        public <T> Optional<T> lookupByType(Class<T> type) {
          return Optional.empty();
        }
      };
    }

    @Override
    public void start() {
      // The stand-in runs no application code.
    }

    @Override
    public void stop() {
      // The stand-in runs no application code.
    }
  }
}
