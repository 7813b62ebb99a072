// Stand-in for the runtime host's builder of a plain jar dependency: an existing jar file with its Maven coordinates.
package org.mule.runtime.module.deployment.impl.internal.builder;

import java.nio.file.Path;

public class JarFileBuilder {

  final String artifactId;
  final Path jarFile;
  String groupId;
  String version;
  String classifier;

  public JarFileBuilder(String artifactId, Path jarFile) {
    this.artifactId = artifactId;
    this.jarFile = jarFile;
  }

  public JarFileBuilder withGroupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

  public JarFileBuilder withVersion(String version) {
    this.version = version;
    return this;
  }

  public JarFileBuilder withClassifier(String classifier) {
    this.classifier = classifier;
    return this;
  }

  /**
   * @return where the jar sits in an artifact's Maven layout, e.g. repository/org/acme/lib/1.0/lib-1.0.jar
   */
  String repositoryPath() {
    return "repository/" + groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + artifactId + "-" + version
        + (classifier == null || classifier.isEmpty() ? "" : "-" + classifier) + ".jar";
  }
}
