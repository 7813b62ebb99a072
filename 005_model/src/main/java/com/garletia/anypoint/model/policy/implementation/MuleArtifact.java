/*
 * Holds the minimum Mule version read from mule-artifact.json; Jackson uses the no-arg
 * constructor.
 */
package com.garletia.anypoint.model.policy.implementation;

public class MuleArtifact {

    public String minMuleVersion;

    public MuleArtifact() {

    }

    public MuleArtifact(String minMuleVersion) {

        this.minMuleVersion = minMuleVersion;
    }
}
