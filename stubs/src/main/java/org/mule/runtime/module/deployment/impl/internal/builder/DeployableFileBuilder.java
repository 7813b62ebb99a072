// Stand-in for the runtime host's builder of a deployable artifact file that packs other jars with it.
package org.mule.runtime.module.deployment.impl.internal.builder;

public interface DeployableFileBuilder {

  DeployableFileBuilder dependingOn(JarFileBuilder dependency);
}
