// Stand-in for the gateway runtime's metrics event of an API undeployed.
package com.garletia.mule.runtime.gw.metrics.event;

public class ApiUndeployed implements Event {

  public ApiUndeployed(long apiId, long timestamp) {
  }
}
