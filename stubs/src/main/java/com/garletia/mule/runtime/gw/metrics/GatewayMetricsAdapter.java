// Stand-in for the gateway runtime's metrics collector.
package com.garletia.mule.runtime.gw.metrics;

public interface GatewayMetricsAdapter {

  void generateStatusEvent();
}
