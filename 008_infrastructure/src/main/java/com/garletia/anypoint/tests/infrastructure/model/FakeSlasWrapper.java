/*
 * Wraps a list of test SLAs as its values property, keeping the same list reference without
 * copying or null-checking it.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import java.util.List;

public class FakeSlasWrapper {

  private List<FakeSla> values;

  public FakeSlasWrapper(List<FakeSla> slaDtos) {
    values = slaDtos;
  }

  public List<FakeSla> getValues() {
    return values;
  }

  public void setValues(List<FakeSla> values) {
    this.values = values;
  }
}
