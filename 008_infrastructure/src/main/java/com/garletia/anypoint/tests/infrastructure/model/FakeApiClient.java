/*
 * Immutable API client record, built through a builder, whose toString() renders it as JSON using
 * the annotated property names. For example, a client built with only withId("a") prints as
 * {"clientId":"a"}, because NON_NULL drops every unset field. No getter is shown for
 * applicationId, so that field is visible only in the JSON output.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * NON_NULL omits every builder field left unset, including redirectUris when no URI was added.
 */
@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FakeApiClient {

  @JsonProperty("clientId")
  private String id;
  @JsonProperty("clientSecret")
  private String secret;
  @JsonProperty("clientName")
  private String name;
  @JsonProperty("masterOrganizationId")
  private String rootOrganizationId;
  @JsonProperty("slaTierId")
  private String tierId;
  @JsonProperty("applicationId")
  private String applicationId;
  @JsonProperty("contractId")
  private String contractId;
  @JsonProperty("redirectUris")
  private Set<String> redirectUris;

  /**
   * Used only by toString(); FAIL_ON_UNKNOWN_PROPERTIES affects reading, not the writing done
   * here.
   */
  private ObjectMapper objectMapper;

  private FakeApiClient(Builder builder) {
    id = builder.id;
    secret = builder.secret;
    name = builder.name;
    tierId = builder.tierId;
    rootOrganizationId = builder.rootOrganizationId;
    applicationId = builder.applicationId;
    contractId = builder.contractId;
    // The builder's set is assigned by reference, so calling addRedirectUri on the same builder
    // after build() also changes the built client.
    redirectUris = builder.redirectUris;

    objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public static Builder builder() {
    return new Builder();
  }


  public String getId() {
    return this.id;
  }

  /**
   * Returns an empty string instead of throwing if serialization fails.
   */
  public String toString() {
    try {
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      return "";
    }
  }

  public String getSecret() {
    return secret;
  }

  public String getName() {
    return name;
  }

  public String getOrgId() {
    return rootOrganizationId;
  }

  public Set<String> getRedirectUris() {
    return redirectUris;
  }

  public String getTierId() {
    return tierId;
  }

  public String getContractId() {
    return contractId;
  }

  /**
   * Every field is optional; any field not set stays null.
   */
  public static final class Builder {

    private String id;
    private String secret;
    private String name;
    private String rootOrganizationId;
    private String tierId;
    private String applicationId;
    private String contractId;
    private Set<String> redirectUris;

    private Builder() {
    }

    public Builder withId(String val) {
      id = val;
      return this;
    }

    public Builder withSecret(String val) {
      secret = val;
      return this;
    }

    public Builder withName(String val) {
      name = val;
      return this;
    }

    public Builder withRootOrganizationId(String val) {
      rootOrganizationId = val;
      return this;
    }

    public Builder withTierId(String val) {
      tierId = val;
      return this;
    }

    public Builder withApplicationId(String val) {
      applicationId = val;
      return this;
    }

    public Builder withContractId(String val) {
      contractId = val;
      return this;
    }

    /**
     * The set is created on first use, so redirectUris stays null until a URI is added; adding a
     * duplicate URI has no effect.
     */
    public Builder addRedirectUri(String val) {
      if (redirectUris == null) {
        redirectUris = Sets.newHashSet();
      }
      redirectUris.add(val);
      return this;
    }

    public FakeApiClient build() {
      return new FakeApiClient(this);
    }
  }
}
