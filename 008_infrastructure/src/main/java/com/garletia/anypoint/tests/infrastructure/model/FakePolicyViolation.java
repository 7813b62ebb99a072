/*
 * Test model of a policy violation that Jackson maps to and from JSON under the snake_case keys
 * policy_id, policy_name and outcome. The static factory fills all three fields through the
 * setters, and the implicit no-argument constructor lets Jackson create instances when reading.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect()
public class FakePolicyViolation {

  @JsonProperty("policy_id")
  private String policyId;
  @JsonProperty("outcome")
  private FakePolicyViolationOutcome outcome;
  @JsonProperty("policy_name")
  private String policyName;

  /**
   * No argument is checked, so a null id, name or outcome is stored as given.
   */
  public static FakePolicyViolation create(String policyId, String policyName, FakePolicyViolationOutcome outcome) {
    FakePolicyViolation policyViolation = new FakePolicyViolation();
    policyViolation.setPolicyId(policyId);
    policyViolation.setPolicyName(policyName);
    policyViolation.setOutcome(outcome);
    return policyViolation;
  }

  public String getPolicyId() {
    return policyId;
  }

  public void setPolicyId(String policyId) {
    this.policyId = policyId;
  }

  public FakePolicyViolationOutcome getOutcome() {
    return outcome;
  }

  public void setOutcome(FakePolicyViolationOutcome outcome) {
    this.outcome = outcome;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }
}
