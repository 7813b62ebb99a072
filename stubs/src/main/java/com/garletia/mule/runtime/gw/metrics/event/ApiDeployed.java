// Stand-in for the gateway runtime's metrics event of an API deployed in an application.
package com.garletia.mule.runtime.gw.metrics.event;

public class ApiDeployed implements Event {

  private final long apiId;
  private final String application;
  private final String domain;
  private final long timestamp;

  public ApiDeployed(long apiId, String application, String domain, long timestamp) {
    this.apiId = apiId;
    this.application = application;
    this.domain = domain;
    this.timestamp = timestamp;
  }
}
