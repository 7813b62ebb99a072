// Stand-in for the gateway runtime's setting of what happens to an API's policies once the API is deleted.
package com.garletia.mule.runtime.gw.api.config;

public class OnApiDeletedConfiguration {

  public enum Mode {
    KEEP_POLICIES, BLOCK_API
  }
}
