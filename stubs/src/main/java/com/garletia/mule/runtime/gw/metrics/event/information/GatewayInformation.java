// Stand-in for the gateway runtime's metrics event describing the gateway.
package com.garletia.mule.runtime.gw.metrics.event.information;

import com.garletia.mule.runtime.gw.metrics.event.Event;

public class GatewayInformation implements Event {

  private final String deploymentTarget;

  public GatewayInformation(String runtimeVersion, String deploymentTarget, String gatekeeperMode, boolean cluster,
                            GatewaySecurityInformation security, PlatformInformation platform, AnalyticsInformation analytics,
                            long timestamp) {
    this.deploymentTarget = deploymentTarget;
  }
}
