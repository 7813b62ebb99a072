// Stand-in for the runtime host's deployed application.
package org.mule.runtime.deployment.model.api.application;

import java.io.File;

import org.mule.runtime.api.artifact.Registry;

public interface Application {

  String getArtifactName();

  File getLocation();

  Registry getRegistry();

  void start();

  void stop();
}
