// Stand-in for the gateway runtime's metrics event of a policy applied to an API.
package com.garletia.mule.runtime.gw.metrics.event;

public class PolicyApplied implements Event {

  public PolicyApplied(long apiId, String policyId, String template, boolean offline, long timestamp) {
  }
}
