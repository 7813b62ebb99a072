/*
 * Mutable holder for the asset descriptor that PolicyMapper reads from and writes back to
 * exchange.json by binding its public fields.
 */
package com.garletia.anypoint.model.policy.exchange;

import java.util.List;

public class Exchange {

    public String main;
    public String groupId;
    public String assetId;
    public String version;
    public String name;
    public List<Dependency> dependencies;

    /**
     * Jackson needs this no-arg constructor to create the object before it sets the fields.
     */
    public Exchange() {
    }

    public Exchange(String main, String groupId, String assetId, String version, String name, List<Dependency> dependencies) {
        this.main = main;
        this.groupId = groupId;
        this.assetId = assetId;
        this.version = version;
        this.name = name;
        this.dependencies = dependencies;
    }
}
