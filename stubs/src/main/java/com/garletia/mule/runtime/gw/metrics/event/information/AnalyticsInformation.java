// Stand-in for the gateway runtime's analytics settings as its metrics report them.
package com.garletia.mule.runtime.gw.metrics.event.information;

public class AnalyticsInformation {

  public AnalyticsInformation(boolean enabled, int number, boolean other) {
  }
}
