// Stand-in for the gateway runtime's policy template key: group, asset and version, as a value, and the template's name.
package com.garletia.mule.runtime.gw.api.policy;

import java.util.Objects;

public class PolicyTemplateKey {

  private final String groupId;
  private final String assetId;
  private final String version;

  public PolicyTemplateKey(String groupId, String assetId, String version) {
    this.groupId = groupId;
    this.assetId = assetId;
    this.version = version;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getAssetId() {
    return assetId;
  }

  public String getVersion() {
    return version;
  }

  /**
   * @return the template's name, asset and version joined by a dash, e.g. rate-limit-1.0.0
   */
  public String getName() {
    return assetId + "-" + version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PolicyTemplateKey)) {
      return false;
    }
    PolicyTemplateKey other = (PolicyTemplateKey) o;
    return Objects.equals(groupId, other.groupId) && Objects.equals(assetId, other.assetId)
        && Objects.equals(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, assetId, version);
  }
}
