// Stand-in for the gateway runtime's status of one application.
package com.garletia.mule.runtime.gw.metrics.event.status;

import java.util.List;

public class AppStatus {

  public AppStatus(String name, List<ApiStatus> apis) {
  }
}
