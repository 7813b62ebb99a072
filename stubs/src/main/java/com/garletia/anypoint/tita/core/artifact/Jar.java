// Stand-in for the test framework's jar artifact: a name and the jar file.
package com.garletia.anypoint.tita.core.artifact;

import com.garletia.anypoint.tita.environment.api.artifact.Artifact;

import java.io.File;

public class Jar implements Artifact {

  private final String name;
  private final File jarFile;

  public Jar(String name, File jarFile) {
    this.name = name;
    this.jarFile = jarFile;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public File getJarFile() {
    return jarFile;
  }
}
