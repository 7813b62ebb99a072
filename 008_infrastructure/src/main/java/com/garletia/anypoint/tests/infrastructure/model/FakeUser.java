/*
 * Immutable value that is only ever written out: Jackson serializes the annotated private fields
 * and there are no getters to read them back. The organization nests as its own JSON object, and
 * the constructor checks no argument for null.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user part of the "me" answer, with its organization nested.
 */
@JsonAutoDetect
public class FakeUser {

  @JsonProperty("id")
  private final String id;
  @JsonProperty("username")
  private final String username;
  @JsonProperty("email")
  private final String email;
  @JsonProperty("firstName")
  private final String firstName;
  @JsonProperty("lastName")
  private final String lastName;
  @JsonProperty("organization")
  private final FakeOrganization organization;

  public FakeUser(String id, String username, String email, String firstName, String lastName,
                  FakeOrganization organization) {
    this.id = id;
    this.username = username;
    this.email = email;
    this.firstName = firstName;
    this.lastName = lastName;
    this.organization = organization;
  }
}
