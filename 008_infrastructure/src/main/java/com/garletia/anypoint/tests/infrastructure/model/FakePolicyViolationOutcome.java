package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The outcome of a policy violation, carried as its plain JSON string.
 */
public class FakePolicyViolationOutcome {

  private final String value;

  @JsonCreator
  public FakePolicyViolationOutcome(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }
}
