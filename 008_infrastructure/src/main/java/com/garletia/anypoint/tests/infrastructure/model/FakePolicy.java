/*
 * Policy descriptor serialised with the keys policyId, template, order, pointcutData,
 * configuration, version and violationCategory. The shorter constructors all chain into the
 * seven-argument one and fill in defaults: order 1, no pointcuts, an empty map as configuration, a
 * fresh random UUID as version and a null violationCategory.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@JsonAutoDetect
public class FakePolicy
{
    @JsonProperty("policyId")
    private int id;
    @JsonProperty("template")
    private FakePolicyTemplateKey templateKey;
    @JsonProperty("order")
    private int order;
    @JsonProperty("pointcutData")
    private List<FakeHttpResourcePointcut> pointcuts;
    @JsonProperty("configuration")
    private Object configuration;
    /**
     * Random by default, so two policies built the same way through the short constructors still
     * have different versions.
     */
    @JsonProperty(value = "version")
    private String version;
    @JsonProperty(value = "violationCategory")
    private String violationCategory;

    public FakePolicy(int id, FakePolicyTemplateKey templateKey)
    {
        // Example: new FakePolicy(3, key) gives order 1, no pointcuts, an empty-map configuration
        // and a new UUID as version.
        this(id, templateKey, 1, Collections.<FakeHttpResourcePointcut>emptyList(), Collections.emptyMap(), UUID.randomUUID().toString());
    }

    public FakePolicy(int id, FakePolicyTemplateKey templateKey, Object configuration)
    {
        this(id, templateKey, 1, Collections.<FakeHttpResourcePointcut>emptyList(), configuration, UUID.randomUUID().toString());
    }

    public FakePolicy(int id, FakePolicyTemplateKey templateKey, int order, Object configuration)
    {
        this(id, templateKey, order, Collections.<FakeHttpResourcePointcut>emptyList(), configuration, UUID.randomUUID().toString());
    }

    public FakePolicy(int id, FakePolicyTemplateKey templateKey, int order, List<FakeHttpResourcePointcut> pointcuts, Object configuration, String version)
    {
        // Keeps the caller's version and leaves violationCategory null.
        this(id, templateKey, order, pointcuts, configuration, version, null);
    }

    public FakePolicy(int id, FakePolicyTemplateKey templateKey, int order, List<FakeHttpResourcePointcut> pointcuts, Object configuration, String version, String violationCategory)
    {
        this.id = id;
        this.templateKey = templateKey;
        this.order = order;
        // The pointcut list and the configuration are kept by reference, so later changes the
        // caller makes to them show up in this policy.
        this.pointcuts = pointcuts;
        this.configuration = configuration;
        this.version = version;
        this.violationCategory = violationCategory;
    }

    public int getId()
    {
        return id;
    }

    public FakePolicyTemplateKey getTemplateKey()
    {
        return templateKey;
    }

    public Object getConfiguration()
    {
        return configuration;
    }

    public int getOrder()
    {
        return order;
    }

    public List<FakeHttpResourcePointcut> getPointcuts()
    {
        return pointcuts;
    }

    public String getVersion() {
        return version;
    }

    public String getViolationCategory() {
        return violationCategory;
    }
}
