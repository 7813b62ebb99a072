/*
 * Packs the jars the suites deploy. Applications and domains go through build, which writes the
 * configuration under a fixed entry name, then any listed classpath resources, then each
 * dependency resolved from the local Maven repository, and the JSON descriptor last. Policy
 * templates are handed to PolicyArtifactBuilder with the shared minimum runtime version, and the
 * yaml overload then copies a resource beside the jar it returns. Each build gets its own new
 * temporary directory, so two builds with the same name do not clash. I/O failures surface as
 * UncheckedIOException, and a missing resource as IllegalArgumentException naming it.
 */
package com.garletia.anypoint.tests.infrastructure;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.anypoint.tita.core.artifact.Jar;
import com.garletia.anypoint.tita.core.maven.MavenInstallation;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.model.Dependency;

/**
 * Builds the applications, domains and policy templates the suites deploy, each as a jar in a
 * fresh temporary folder. Configurations and resources are classpath resources; dependencies come
 * from the local Maven repository.
 */
public class ArtifactProvider {

  /**
   * Written into every descriptor and also passed to PolicyArtifactBuilder as the minimum version
   * of each policy template.
   */
  private static final String MIN_MULE_VERSION = "4.1.0";
  private static final String APP_CONFIG = "mule-config.xml";
  private static final String DOMAIN_CONFIG = "mule-domain-config.xml";
  private static final String DESCRIPTOR = "META-INF/mule-artifact/mule-artifact.json";

  /**
   * The jar, e.g. name.jar, holds the configuration as mule-config.xml, its descriptor, and each
   * dependency in a Maven layout under repository/.
   */
  public static Artifact buildTestApplication(String name, String config, Dependency... dependencies) {
    // The varargs array becomes the dependency list; the jar has no domain and no extra resources.
    return build(name, APP_CONFIG, config, Collections.emptyList(), null, Arrays.asList(dependencies));
  }

  /**
   * Same, for an application that runs in the given domain; its descriptor names the domain.
   */
  public static Artifact buildTestApplication(String name, String config, Artifact domain) {
    // Only the domain's name is used: it becomes the descriptor's "domain" value, and the domain
    // jar itself is not packed.
    return build(name, APP_CONFIG, config, Collections.emptyList(), domain.getName(), Collections.emptyList());
  }

  /**
   * Same, also packing each resource under its own name.
   */
  public static Artifact buildTestApplication(String name, String config, List<String> resources) {
    return build(name, APP_CONFIG, config, resources, null, Collections.emptyList());
  }

  /**
   * The configuration is stored as mule-domain-config.xml and listed under "configs"; a domain's
   * descriptor never has a "domain" key.
   */
  public static Jar buildTestDomain(String name, String config) {
    return build(name, DOMAIN_CONFIG, config, Collections.emptyList(), null, Collections.emptyList());
  }

  public static PolicyJar buildTestPolicyTemplate(PolicyTemplateKey key, String template) {
    return buildTestPolicyTemplate(key, template, Collections.emptyList());
  }

  public static PolicyJar buildTestPolicyTemplate(PolicyTemplateKey key, String template, Dependency dependency) {
    return buildTestPolicyTemplate(key, template, Collections.singletonList(dependency));
  }

  /**
   * Same, with the template's yaml, an absolute classpath resource such as /client/policy-template.yaml,
   * put beside the jar under the jar's name.
   */
  public static PolicyJar buildTestPolicyTemplate(PolicyTemplateKey key, String template, String yaml) {
    PolicyJar policyJar = buildTestPolicyTemplate(key, template);
    // Only a trailing ".jar" is swapped, so a ".jar" elsewhere in the path is left alone; for
    // example /tmp/x/rate-limit-1.0.0-mule-policy.jar gives
    // /tmp/x/rate-limit-1.0.0-mule-policy.yaml.
    File yamlFile = new File(policyJar.getJarFile().getPath().replaceFirst("\\.jar$", ".yaml"));
    try {
      // Class.getResource resolves a name without a leading slash against this class's package,
      // which is why the yaml must be absolute; a null lookup becomes IllegalArgumentException
      // before anything is copied.
      FileUtils.copyURLToFile(resource(ArtifactProvider.class.getResource(yaml), yaml), yamlFile);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return policyJar;
  }

  private static PolicyJar buildTestPolicyTemplate(PolicyTemplateKey key, String template, List<Dependency> dependencies) {
    // The key's group, asset and version become the policy's coordinates.
    return new PolicyArtifactBuilder().build(key.getGroupId(), key.getAssetId(), key.getVersion(), MIN_MULE_VERSION,
                                             template, Collections.emptyList(), Collections.emptyList(), dependencies, null);
  }

  private static Jar build(String name, String configName, String config, List<String> resources, String domain,
                           List<Dependency> dependencies) {
    try {
      // The directory name starts with the artifact name, and the jar is name.jar inside it; for
      // example hello-app gives .../hello-app.../hello-app.jar.
      File jarFile = new File(Files.createTempDirectory(name).toFile(), name + ".jar");
      // The try block closes the stream, which finishes the archive, so the Jar is only returned
      // once the file is complete.
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
        // The configuration is renamed to the fixed entry whatever its classpath path, so
        // app/mule-config.xml is stored as mule-config.xml.
        add(jar, configName, IOUtils.toByteArray(classpathResource(config)));
        for (String resource : resources) {
          // A resource whose name repeats an earlier entry makes JarOutputStream throw a
          // ZipException, which is reported as UncheckedIOException.
          add(jar, resource, IOUtils.toByteArray(classpathResource(resource)));
        }
        for (Dependency dependency : dependencies) {
          File file = MavenInstallation.resolveArtifact(dependency.getGroupId(), dependency.getArtifactId(),
                                                        dependency.getVersion(), dependency.getClassifier(),
                                                        dependency.getType());
          // The file name comes from the resolved file, so it keeps any classifier;
          // junit:junit:4.13.2 becomes repository/junit/junit/4.13.2/junit-4.13.2.jar.
          add(jar, "repository/" + dependency.getGroupId().replace('.', '/') + "/" + dependency.getArtifactId() + "/"
              + dependency.getVersion() + "/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        add(jar, DESCRIPTOR, descriptor(name, configName, domain));
      }
      return new Jar(name, jarFile);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static byte[] descriptor(String name, String configName, String domain) throws IOException {
    // The LinkedHashMap keeps the keys in insertion order in the output: name, minMuleVersion,
    // configs, then domain.
    Map<String, Object> descriptor = new LinkedHashMap<>();
    descriptor.put("name", name);
    descriptor.put("minMuleVersion", MIN_MULE_VERSION);
    descriptor.put("configs", Collections.singletonList(configName));
    // Without a domain the key is left out rather than written as null.
    if (domain != null) {
      descriptor.put("domain", domain);
    }
    return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsBytes(descriptor);
  }

  private static void add(JarOutputStream jar, String entry, byte[] content) throws IOException {
    jar.putNextEntry(new JarEntry(entry));
    jar.write(content);
    jar.closeEntry();
  }

  private static URL classpathResource(String name) {
    // The class loader resolves names from the classpath root, so these names take no leading
    // slash, unlike the yaml path.
    return resource(ArtifactProvider.class.getClassLoader().getResource(name), name);
  }

  /**
   * Shared null check that turns a failed lookup into an error naming the resource.
   */
  private static URL resource(URL url, String name) {
    if (url == null) {
      throw new IllegalArgumentException("Resource not found: " + name);
    }
    return url;
  }
}
