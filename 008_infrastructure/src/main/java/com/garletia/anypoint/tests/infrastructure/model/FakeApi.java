/*
 * Holds the state of one API on the fake platform. The constructor fixes the identity fields,
 * while policies, tiers and identity management stay mutable so tests can change what later
 * fetches see. Jackson writes only the @JsonProperty fields; the keep-alive list has no
 * annotation, and @JsonIgnore keeps the isActive getter out of the output. Because hashCode covers
 * exactly the serialized fields, recording a keep-alive leaves it unchanged.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An API of the fake platform as getApi sends it: its names, ids, policies, SLA tiers and identity
 * management. Keep-alive activations are recorded but not sent.
 */
@JsonAutoDetect
public class FakeApi {

  @JsonProperty("id")
  private final Long id;
  @JsonProperty("instanceLabel")
  private final String instanceLabel;
  @JsonProperty("productVersion")
  private final String productVersion;
  @JsonProperty("groupId")
  private final String groupId;
  @JsonProperty("assetId")
  private final String assetId;
  @JsonProperty("assetVersion")
  private final String assetVersion;
  @JsonProperty("organizationId")
  private final String organizationId;
  @JsonProperty("environmentId")
  private final String environmentId;
  @JsonProperty("endpointType")
  private final String endpointType;
  @JsonProperty("policies")
  private List<FakePolicy> policies;
  @JsonProperty("endpointUri")
  private final String endpointUri;
  @JsonProperty("apiVersionId")
  private final long apiVersionId;
  @JsonProperty("exchangeAssetName")
  private final String exchangeAssetName;
  /**
   * Starts as a wrapper of an empty list rather than null, so an API that is never given tiers
   * still sends a tiers object.
   */
  @JsonProperty("tiers")
  private FakeSlasWrapper tiers = new FakeSlasWrapper(Collections.emptyList());
  /**
   * Stays null until setIdentityManagement is called.
   */
  @JsonProperty("identityManagement")
  private FakeIdentityManagement identityManagement;

  /**
   * A copy-on-write list lets keep-alives be appended from server threads while tests read
   * isActive, with no locking.
   */
  private final List<KeepAliveEvent> keepAliveEvents = new CopyOnWriteArrayList<>();

  public FakeApi(Long id, String instanceLabel, String productVersion, String groupId, String assetId,
                 String assetVersion, String organizationId, String environmentId, String endpointType,
                 List<FakePolicy> policies, String endpointUri, long apiVersionId, String exchangeAssetName) {
    this.id = id;
    this.instanceLabel = instanceLabel;
    this.productVersion = productVersion;
    this.groupId = groupId;
    this.assetId = assetId;
    this.assetVersion = assetVersion;
    this.organizationId = organizationId;
    this.environmentId = environmentId;
    this.endpointType = endpointType;
    // The list is stored as given, not copied, so addPolicy can only append if the caller passed a
    // modifiable list.
    this.policies = policies;
    this.endpointUri = endpointUri;
    this.apiVersionId = apiVersionId;
    this.exchangeAssetName = exchangeAssetName;
  }

  public long getId() {
    // The id is a Long, so this unboxing throws NullPointerException if the API was built with a
    // null id.
    return id;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getEnvironmentId() {
    return environmentId;
  }

  public FakeApi addPolicy(FakePolicy policy) {
    // Mutates the live list, which changes hashCode and therefore what is sent next; returns this
    // so calls can be chained.
    policies.add(policy);
    return this;
  }

  public void setPolicies(FakePolicy... policies) {
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would reject
    // a later addPolicy.
    this.policies = new ArrayList<>(Arrays.asList(policies));
  }

  public void setTiers(FakeSla... tiers) {
    this.tiers = new FakeSlasWrapper(Arrays.asList(tiers));
  }

  public void setIdentityManagement(FakeIdentityManagement identityManagement) {
    this.identityManagement = identityManagement;
  }

  /**
   * Records a keep-alive of a runtime, with its raw payload.
   */
  public void activate(String runtimeId, String payload) {
    keepAliveEvents.add(new KeepAliveEvent(runtimeId, payload));
  }

  @JsonIgnore
  public boolean isActive() {
    // Turns true at the first keep-alive from any runtime; nothing here clears the list, so it
    // never turns back to false.
    return !keepAliveEvents.isEmpty();
  }

  /**
   * getApi sends this as the ETag, so it changes whenever what is sent changes (new policies,
   * tiers or identity management) and not on keep-alives.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, instanceLabel, productVersion, groupId, assetId, assetVersion, organizationId,
                        environmentId, endpointType, policies, endpointUri, apiVersionId, exchangeAssetName,
                        tiers, identityManagement);
  }
}
