// Stand-in for the gateway runtime's status of one API.
package com.garletia.mule.runtime.gw.metrics.event.status;

import java.util.List;

public class ApiStatus {

  private final long apiId;
  private final String domain;
  private final boolean tracked;
  private final String type;
  private final List<PolicyStatus> policies;
  private final int requestsReceived;

  public ApiStatus(long apiId, String domain, boolean tracked, String type, List<PolicyStatus> policies, int requestsReceived) {
    this.apiId = apiId;
    this.domain = domain;
    this.tracked = tracked;
    this.type = type;
    this.policies = policies;
    this.requestsReceived = requestsReceived;
  }
}
