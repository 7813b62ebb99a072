package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The identity provider an API's policies use: its client credentials and token URL.
 */
@JsonAutoDetect
public class FakeIdentityManagement {

  @JsonProperty("clientId")
  private final String clientId;
  @JsonProperty("clientSecret")
  private final String clientSecret;
  @JsonProperty("tokenUrl")
  private final String tokenUrl;

  public FakeIdentityManagement(String clientId, String clientSecret, String tokenUrl) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.tokenUrl = tokenUrl;
  }
}
