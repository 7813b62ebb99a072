/*
 * Pairs a user with an organization client built from a sub-organization id; Jackson reads both
 * through the public getters, as user and client. Only the user can be replaced after
 * construction.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class FakeMe
{
    private FakeUser user;
    private FakeOrganizationClient client;

    public FakeMe(FakeUser user, String suborganizationId)
    {
        this.user = user;
        this.client = new FakeOrganizationClient(suborganizationId);
    }

    public FakeUser getUser()
    {
        return user;
    }

    public void setUser(FakeUser user)
    {
        this.user = user;
    }

    public FakeOrganizationClient getClient()
    {
        return client;
    }
}
