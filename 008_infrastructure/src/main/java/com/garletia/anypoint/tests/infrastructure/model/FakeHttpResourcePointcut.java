/*
 * Immutable pair of regular expressions, one for the HTTP method and one for the URI template,
 * serialised as methodRegex and uriTemplateRegex. FakePolicy holds a list of these as its
 * pointcutData.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FakeHttpResourcePointcut
{
    @JsonProperty("methodRegex")
    private String methodRegex;
    @JsonProperty("uriTemplateRegex")
    private String uriTemplateRegex;

    public FakeHttpResourcePointcut(String methodRegex, String uriTemplateRegex)
    {
        this.methodRegex = methodRegex;
        this.uriTemplateRegex = uriTemplateRegex;
    }

    public String getMethodRegex()
    {
        return methodRegex;
    }

    public String getUriTemplateRegex()
    {
        return uriTemplateRegex;
    }
}
