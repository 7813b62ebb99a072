// Stand-in for the gateway runtime's metrics event describing the gateway.
package com.garletia.mule.runtime.gw.metrics.event.information;

import com.garletia.mule.runtime.gw.metrics.event.Event;

public class GatewayInformation implements Event {

  private final String runtimeVersion;
  private final String deploymentTarget;
  private final String gatekeeperMode;
  private final boolean cluster;
  private final GatewaySecurityInformation security;
  private final PlatformInformation platform;
  private final AnalyticsInformation analytics;
  private final long timestamp;

  public GatewayInformation(String runtimeVersion, String deploymentTarget, String gatekeeperMode, boolean cluster,
                            GatewaySecurityInformation security, PlatformInformation platform, AnalyticsInformation analytics,
                            long timestamp) {
    this.runtimeVersion = runtimeVersion;
    this.deploymentTarget = deploymentTarget;
    this.gatekeeperMode = gatekeeperMode;
    this.cluster = cluster;
    this.security = security;
    this.platform = platform;
    this.analytics = analytics;
    this.timestamp = timestamp;
  }
}
