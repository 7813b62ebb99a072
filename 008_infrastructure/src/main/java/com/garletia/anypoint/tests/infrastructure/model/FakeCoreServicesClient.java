/*
 * Copies a FakeApiClient's id, secret, name, organization id and redirect URIs into a JSON shape
 * with the keys client_id, client_secret, name, org_id and redirect_uris, which clientInfo returns
 * as its body. NON_NULL drops any field the source client left null.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;

@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FakeCoreServicesClient
{
    @JsonProperty("client_id")
    private String id;
    @JsonProperty("client_secret")
    private String secret;
    @JsonProperty("name")
    private String name;
    @JsonProperty("org_id")
    private String organizationId;
    @JsonProperty("redirect_uris")
    private Set<String> redirectUris;

    /**
     * Each instance holds its own mapper, and toString serialises this object with it.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public FakeCoreServicesClient(FakeApiClient client)
    {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.id = client.getId();
        this.secret = client.getSecret();
        this.name = client.getName();
        this.organizationId = client.getOrgId();
        this.redirectUris = client.getRedirectUris();
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        try
        {
            return objectMapper.writeValueAsString(this);
        }
        catch (JsonProcessingException e)
        {
            // A serialisation error is swallowed and yields an empty string, so callers see no
            // exception and must check for empty output.
            return "";
        }
    }
}
