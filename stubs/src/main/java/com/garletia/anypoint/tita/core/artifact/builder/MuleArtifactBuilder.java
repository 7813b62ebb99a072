// Stand-in for the test framework's builder of a deployable artifact from its coordinates, configuration and dependencies.
package com.garletia.anypoint.tita.core.artifact.builder;

import java.util.List;

import org.apache.maven.model.Dependency;

public interface MuleArtifactBuilder<T> {

  T build(String groupId, String artifactId, String version, String minMuleVersion, String artifactConfig,
          List<String> resources, List<String> javaFolders, List<Dependency> dependencies, String pomFile);
}
