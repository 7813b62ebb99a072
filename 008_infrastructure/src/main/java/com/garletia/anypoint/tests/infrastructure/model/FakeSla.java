/*
 * Test SLA made of an integer id and the limits passed at construction.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonAutoDetect()
public class FakeSla {

  private Integer id;
  private List<FakeLimit> limits;

  public FakeSla(int id, FakeLimit... limits) {
    this.id = id;
    // Passing no limits gives an empty array, not null, so the ArrayList branch runs only for an
    // explicit null; otherwise the list is fixed-size and backed by the caller's array.
    this.limits = limits != null ? Arrays.asList(limits) : new ArrayList<>();
  }

  public List<FakeLimit> getLimits() {
      return limits;
  }

  public Integer getId() {
        return id;
    }
}
