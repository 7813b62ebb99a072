// Stand-in for the gateway runtime's metrics event of a policy applied to an API.
package com.garletia.mule.runtime.gw.metrics.event;

public class PolicyApplied implements Event {

  private final long apiId;
  private final String policyId;
  private final String template;
  private final boolean offline;
  private final long timestamp;

  public PolicyApplied(long apiId, String policyId, String template, boolean offline, long timestamp) {
    this.apiId = apiId;
    this.policyId = policyId;
    this.template = template;
    this.offline = offline;
    this.timestamp = timestamp;
  }
}
