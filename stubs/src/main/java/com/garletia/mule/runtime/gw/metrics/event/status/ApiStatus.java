// Stand-in for the gateway runtime's status of one API.
package com.garletia.mule.runtime.gw.metrics.event.status;

import java.util.List;

public class ApiStatus {

  public ApiStatus(long apiId, String domain, boolean tracked, String type, List<PolicyStatus> policies, int requestsReceived) {
  }
}
