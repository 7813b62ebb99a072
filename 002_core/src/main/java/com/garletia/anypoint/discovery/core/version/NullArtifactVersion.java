/*
 * Null-object version that stands for no version at all: every number is zero, the value is empty,
 * every flag is false and release() returns the same instance. It counts as older than any other
 * version, so any real version wins over it, even one numbered 0.0.0. Asking it for a hotfix
 * number always throws InvalidHotFixVersionException.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.exception.InvalidHotFixVersionException;
import com.garletia.anypoint.discovery.api.version.ArtifactVersion;

/**
 * "No version": nothing is older than it, and it is older than any real version.
 */
public class NullArtifactVersion implements ArtifactVersion {

    @Override
    public int major() {
        return 0;
    }

    @Override
    public int minor() {
        return 0;
    }

    @Override
    public int patch() {
        return 0;
    }

    @Override
    public String value() {
        return "";
    }

    @Override
    public boolean olderThan(ArtifactVersion anotherVersion) {
        // The test is by type, not by numbers, so two null versions are never older than each
        // other.
        return !(anotherVersion instanceof NullArtifactVersion);
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    public boolean isHotFix() {
        return false;
    }

    @Override
    public int hotFixNumber() {
        // isHotFix is false here, so callers that check it first never reach this throw.
        throw new InvalidHotFixVersionException("No version is not a hot fix version");
    }

    @Override
    public boolean isChPatch() {
        return false;
    }

    @Override
    public boolean isSupportIssue() {
        return false;
    }

    @Override
    public ArtifactVersion release() {
        return this;
    }
}
