// Stand-in for the gateway runtime's analytics settings as its metrics report them.
package com.garletia.mule.runtime.gw.metrics.event.information;

public class AnalyticsInformation {

  private final boolean enabled;
  private final int number;
  private final boolean other;

  public AnalyticsInformation(boolean enabled, int number, boolean other) {
    this.enabled = enabled;
    this.number = number;
    this.other = other;
  }
}
