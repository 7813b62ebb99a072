// Stand-in for the test framework's catalogue of artifact dependencies; its coordinates are not here.
package com.garletia.anypoint.tita;

import org.apache.maven.model.Dependency;

public class TestDependencies {

  public static Dependency contractsExtensionDependency() {
    throw new UnsupportedOperationException("The test framework's dependency catalogue is not here");
  }
}
