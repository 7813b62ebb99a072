/*
 * Identifies a policy template by group id, asset id and asset version, which Jackson reads
 * through the getters as groupId, assetId and assetVersion.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

@JsonAutoDetect
public class FakePolicyTemplateKey
{
    private String groupId;
    private String assetId;
    private String assetVersion;

    public FakePolicyTemplateKey(String groupId, String assetId, String assetVersion)
    {
        this.groupId = groupId;
        this.assetId = assetId;
        this.assetVersion = assetVersion;
    }

    /**
     * Adapts the runtime PolicyTemplateKey: its getVersion value becomes assetVersion, so the JSON
     * key differs from the source getter's name.
     */
    public static FakePolicyTemplateKey from(PolicyTemplateKey policyTemplateKey)
    {
        return new FakePolicyTemplateKey(policyTemplateKey.getGroupId(), policyTemplateKey.getAssetId(), policyTemplateKey.getVersion());
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public String getAssetVersion()
    {
        return assetVersion;
    }
}
