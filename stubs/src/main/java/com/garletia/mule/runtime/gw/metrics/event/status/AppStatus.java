// Stand-in for the gateway runtime's status of one application.
package com.garletia.mule.runtime.gw.metrics.event.status;

import java.util.List;

public class AppStatus {

  private final String name;
  private final List<ApiStatus> apis;

  public AppStatus(String name, List<ApiStatus> apis) {
    this.name = name;
    this.apis = apis;
  }
}
