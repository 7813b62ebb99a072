// Stand-in for the gateway runtime's status of one policy.
package com.garletia.mule.runtime.gw.metrics.event.status;

public class PolicyStatus {

  public PolicyStatus(int order, String policyId, String template, boolean offline) {
  }
}
