// Stand-in for the runtime host's builder of a policy jar: writes the descriptor, the resources and the jars it depends on into a real jar.
package org.mule.runtime.module.deployment.impl.internal.builder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.mule.runtime.api.deployment.meta.MulePolicyModel;

public class PolicyFileBuilder implements DeployableFileBuilder {

  private static final String DESCRIPTOR = "META-INF/mule-artifact/mule-artifact.json";

  private final String artifactId;
  private String version;
  private String classifier;
  private MulePolicyModel model;
  private Path tempFolder;
  private final Map<String, String> resources = new LinkedHashMap<>();
  private final List<JarFileBuilder> dependencies = new ArrayList<>();

  public PolicyFileBuilder(String artifactId) {
    this.artifactId = artifactId;
  }

  public PolicyFileBuilder withGroupId(String groupId) {
    // The group id is ignored and written nowhere in the jar, unlike the Mule test kit's builder.
    return this;
  }

  public PolicyFileBuilder withVersion(String version) {
    this.version = version;
    return this;
  }

  public PolicyFileBuilder withClassifier(String classifier) {
    this.classifier = classifier;
    return this;
  }

  public PolicyFileBuilder describedBy(MulePolicyModel model) {
    this.model = model;
    return this;
  }

  /**
   * The folder the jar is written in; its META-INF/mule-artifact folder must exist.
   */
  public PolicyFileBuilder tempFolder(Path tempFolder) {
    this.tempFolder = tempFolder;
    return this;
  }

  /**
   * Packs the classpath resource under the given name.
   */
  public PolicyFileBuilder containingResource(String resourceFile, String targetFile) {
    resources.put(targetFile, resourceFile);
    return this;
  }

  @Override
  public PolicyFileBuilder dependingOn(JarFileBuilder dependency) {
    dependencies.add(dependency);
    return this;
  }

  /**
   * Writes the descriptor into the temp folder, then the jar, e.g. rate-limit-1.0.0-mule-policy.jar, beside it.
   */
  public Path getArtifactFile() throws IOException {
    Path descriptor = tempFolder.resolve(DESCRIPTOR);
    new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(descriptor.toFile(), model);
    Path jar = tempFolder.resolve(artifactId + "-" + version + "-" + classifier + ".jar");
    // Unlike the Mule test kit's builder, no pom.xml or other Maven metadata goes into the jar,
    // only the descriptor, the resources and the dependency jars.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      add(out, DESCRIPTOR, Files.newInputStream(descriptor));
      for (Map.Entry<String, String> resource : resources.entrySet()) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(resource.getValue());
        if (url == null) {
          throw new FileNotFoundException("Resource not found: " + resource.getValue());
        }
        add(out, resource.getKey(), url.openStream());
      }
      for (JarFileBuilder dependency : dependencies) {
        add(out, dependency.repositoryPath(), Files.newInputStream(dependency.jarFile));
      }
    }
    return jar;
  }

  private static void add(JarOutputStream out, String name, InputStream content) throws IOException {
    try (InputStream in = content) {
      out.putNextEntry(new JarEntry(name));
      in.transferTo(out);
      out.closeEntry();
    }
  }
}
