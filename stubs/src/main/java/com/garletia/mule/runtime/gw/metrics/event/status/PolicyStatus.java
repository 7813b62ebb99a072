// Stand-in for the gateway runtime's status of one policy.
package com.garletia.mule.runtime.gw.metrics.event.status;

public class PolicyStatus {

  private final int order;
  private final String policyId;
  private final String template;
  private final boolean offline;

  public PolicyStatus(int order, String policyId, String template, boolean offline) {
    this.order = order;
    this.policyId = policyId;
    this.template = template;
    this.offline = offline;
  }
}
