/*
 * Values that PolicyMapper writes to metadata.yaml after its header line; null fields are left out
 * of the output because the YAML mapper skips nulls.
 */
package com.garletia.anypoint.model.policy.implementation;

import java.util.List;

public class ImplementationMetadata {

    // only serialized
    public String name;
    public String technology;
    public String minRuntimeVersion;
    public List<String> supportedJavaVersions;

    public ImplementationMetadata(String name, String technology, String minRuntimeVersion, List<String> supportedJavaVersions) {
        this.name = name;
        this.technology = technology;
        this.minRuntimeVersion = minRuntimeVersion;
        this.supportedJavaVersions = supportedJavaVersions;
    }
}
