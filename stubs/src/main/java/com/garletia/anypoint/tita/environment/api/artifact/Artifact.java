// Stand-in for the test framework's artifact: a named jar to deploy.
package com.garletia.anypoint.tita.environment.api.artifact;

import java.io.File;

public interface Artifact {

  String getName();

  File getJarFile();
}
