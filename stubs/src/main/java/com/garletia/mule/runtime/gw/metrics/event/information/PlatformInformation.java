// Stand-in for the gateway runtime's platform settings as its metrics report them.
package com.garletia.mule.runtime.gw.metrics.event.information;

public class PlatformInformation {

  public PlatformInformation(long first, long second, long third, boolean fourth, boolean fifth) {
  }
}
