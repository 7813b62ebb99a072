// Stand-in for the test framework's Maven access: finds artifacts and direct dependencies in the local Maven repository only.
package com.garletia.anypoint.tita.core.maven;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;

public class MavenInstallation {

  /**
   * @return the folder of the maven.repo.local property, else ~/.m2/repository
   */
  public static File getMavenLocalRepository() {
    String local = System.getProperty("maven.repo.local");
    return local != null ? new File(local) : new File(System.getProperty("user.home"), ".m2/repository");
  }

  /**
   * @throws IllegalArgumentException when the local repository does not hold the artifact
   */
  public static File resolveArtifact(String groupId, String artifactId, String version, String classifier,
                                     String extension) {
    File file = file(groupId, artifactId, version, classifier, extension);
    if (!file.isFile()) {
      throw new IllegalArgumentException("Artifact " + groupId + ":" + artifactId + ":" + version + " not found in "
          + getMavenLocalRepository());
    }
    return file;
  }

  /**
   * @param scope only dependencies of this scope, or any when null
   * @param type  only dependencies of this type, or any when null
   * @return the dependencies the artifact's pom in the local repository declares; none when it is not there
   */
  public static List<Dependency> getDirectDependencies(String groupId, String artifactId, String version, String scope,
                                                       String type) {
    File pom = file(groupId, artifactId, version, null, "pom");
    if (!pom.isFile()) {
      return Collections.emptyList();
    }
    try (Reader reader = new FileReader(pom)) {
      return new MavenXpp3Reader().read(reader).getDependencies().stream()
          .filter(d -> (scope == null || scope.equals(d.getScope())) && (type == null || type.equals(d.getType())))
          .map(d -> new Dependency(new DefaultArtifact(d.getGroupId(), d.getArtifactId(), d.getClassifier(),
                                                       d.getType(), d.getVersion()), d.getScope()))
          .collect(Collectors.toList());
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalStateException("Cannot read " + pom, e);
    }
  }

  private static File file(String groupId, String artifactId, String version, String classifier, String extension) {
    String name = artifactId + "-" + version + (classifier == null || classifier.isEmpty() ? "" : "-" + classifier);
    return new File(getMavenLocalRepository(),
                    groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + name + "." + extension);
  }
}
