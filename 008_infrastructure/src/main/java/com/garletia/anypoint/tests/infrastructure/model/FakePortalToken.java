package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the portal login: {"token": "..."}, the access token to trade for a portal token.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class FakePortalToken {

  @JsonProperty("token")
  private String token;

  public String getToken() {
    return token;
  }
}
