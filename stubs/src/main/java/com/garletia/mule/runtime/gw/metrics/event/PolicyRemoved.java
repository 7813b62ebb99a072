// Stand-in for the gateway runtime's metrics event of a policy removed from an API.
package com.garletia.mule.runtime.gw.metrics.event;

public class PolicyRemoved implements Event {

  public PolicyRemoved(long apiId, String policyId, String template, boolean offline, long timestamp) {
  }
}
