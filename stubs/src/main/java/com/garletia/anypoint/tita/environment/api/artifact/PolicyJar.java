// Stand-in for the test framework's policy template jar: the template's key, its jar, and the yaml that lies beside the jar under the same name, if any.
package com.garletia.anypoint.tita.environment.api.artifact;

import com.garletia.anypoint.tita.core.artifact.Jar;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.io.File;
import java.util.Optional;

public class PolicyJar extends Jar {

  private final PolicyTemplateKey key;

  /**
   * @param versionFactory the framework's factory of artifact versions (the project's own, which the stand-ins
   *                       cannot name); nothing here reads versions
   */
  public PolicyJar(PolicyTemplateKey key, File jarFile, Object versionFactory) {
    super(key.getName(), jarFile);
    this.key = key;
  }

  public PolicyTemplateKey key() {
    return key;
  }

  /**
   * @return for template.jar, the file template.yaml in the same folder, when it exists
   */
  public Optional<File> getYamlFile() {
    File yaml = new File(getJarFile().getPath().replaceFirst("\\.jar$", ".yaml"));
    return yaml.isFile() ? Optional.of(yaml) : Optional.empty();
  }
}
