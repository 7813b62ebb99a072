// Stand-in for the gateway runtime's security settings as its metrics report them.
package com.garletia.mule.runtime.gw.metrics.event.information;

public class GatewaySecurityInformation {

  public GatewaySecurityInformation(boolean first, boolean second, boolean third) {
  }
}
