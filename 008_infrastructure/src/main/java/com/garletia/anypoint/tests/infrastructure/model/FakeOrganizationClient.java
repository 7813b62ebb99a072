/*
 * Minimal organization client whose JSON carries name, always the fixed text fake Name, and
 * org_id, taken from the constructor; FakeMe builds one from its sub-organization id.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
public class FakeOrganizationClient
{
    @JsonProperty
    private String name;
    @JsonProperty(value = "org_id")
    private String organizationId;

    public FakeOrganizationClient(String organizationId)
    {
        this.organizationId = organizationId;
        this.name = "fake Name";
    }
    public String getName()
    {
        return name;
    }
    public String getOrganizationId()
    {
        return organizationId;
    }
}
