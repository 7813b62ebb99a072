// Stand-in for the gateway runtime's metrics event of an API undeployed.
package com.garletia.mule.runtime.gw.metrics.event;

public class ApiUndeployed implements Event {

  private final long apiId;
  private final long timestamp;

  public ApiUndeployed(long apiId, long timestamp) {
    this.apiId = apiId;
    this.timestamp = timestamp;
  }
}
