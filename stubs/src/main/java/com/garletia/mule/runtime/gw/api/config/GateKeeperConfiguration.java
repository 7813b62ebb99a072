// Stand-in for the gateway runtime's gatekeeper setting: how strictly APIs are held back until their policies apply.
package com.garletia.mule.runtime.gw.api.config;

public class GateKeeperConfiguration {

  public enum Mode {
    STRICT, FLEXIBLE, DISABLED
  }
}
