// Stand-in for the runtime host's manifest: the version of the running host, here the version the stand-ins were built as.
package org.mule.runtime.core.api.config;

public class MuleManifest {

  /**
   * @return the Implementation-Version of the stand-ins' jar, or null when they run from a class folder
   */
  public static String getProductVersion() {
    return MuleManifest.class.getPackage().getImplementationVersion();
  }
}
