// Stand-in for the gateway runtime's metrics event with the status of every application.
package com.garletia.mule.runtime.gw.metrics.event.status;

import com.garletia.mule.runtime.gw.metrics.event.Event;

import java.util.List;

public class GatewayStatus implements Event {

  public GatewayStatus(List<AppStatus> applications, long timestamp) {
  }
}
