// Stand-in for the gateway runtime's platform settings as its metrics report them.
package com.garletia.mule.runtime.gw.metrics.event.information;

public class PlatformInformation {

  private final long[] periods;
  private final boolean[] flags;

  public PlatformInformation(long first, long second, long third, boolean fourth, boolean fifth) {
    this.periods = new long[] {first, second, third};
    this.flags = new boolean[] {fourth, fifth};
  }
}
