package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The organization of a user, as the "me" endpoint sends it.
 */
@JsonAutoDetect
public class FakeOrganization {

  @JsonProperty("name")
  private final String name;
  @JsonProperty("id")
  private final String id;
  @JsonProperty("domain")
  private final String domain;

  public FakeOrganization(String name, String id, String domain) {
    this.name = name;
    this.id = id;
    this.domain = domain;
  }
}
