package com.garletia.anypoint.model.policy.exchange;

/**
 * An asset that the exchange asset depends on, named by its coordinates.
 */
public class Dependency {

    public String groupId;
    public String assetId;
    public String version;

    /**
     * Needed by Jackson to read exchange.json.
     */
    public Dependency() {
    }

    public Dependency(String groupId, String assetId, String version) {
        this.groupId = groupId;
        this.assetId = assetId;
        this.version = version;
    }
}
