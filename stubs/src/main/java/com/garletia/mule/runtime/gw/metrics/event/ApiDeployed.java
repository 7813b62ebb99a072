// Stand-in for the gateway runtime's metrics event of an API deployed in an application.
package com.garletia.mule.runtime.gw.metrics.event;

public class ApiDeployed implements Event {

  public ApiDeployed(long apiId, String application, String domain, long timestamp) {
  }
}
