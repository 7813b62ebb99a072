/*
 * Holds one policy template's group id, asset id, version and two download links, set once by the
 * constructor and read only through getters; FakeApiServer's template endpoint looks one up by
 * group, asset and version and returns it as the response entity.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Template metadata returned by getPolicyTemplate. The download links are kept as given strings
 * and serialized through the getters.
 */
@JsonAutoDetect
public class FakePolicyTemplate
{
    private String groupId;
    private String assetId;
    private String version;
    private String jarDownloadLink;
    private String yamlDownloadLink;

    /**
     * Stores each argument as given, with no null or format checks.
     */
    public FakePolicyTemplate(String groupId, String assetId, String version, String jarDownloadLink, String yamlDownloadLink)
    {
        this.groupId = groupId;
        this.assetId = assetId;
        this.version = version;
        this.jarDownloadLink = jarDownloadLink;
        this.yamlDownloadLink = yamlDownloadLink;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public String getVersion()
    {
        return version;
    }

    public String getJarDownloadLink()
    {
        return jarDownloadLink;
    }

    public String getYamlDownloadLink()
    {
        return yamlDownloadLink;
    }
}
