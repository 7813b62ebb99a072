/*
 * Release version, built from text or from three numbers with the snapshot flag off, e.g. (4, 1,
 * 1) parses 4.1.1; accept hands it to the visitor.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.Release;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;

public class ReleaseVersion extends InternalArtifactVersion implements Release {

    public ReleaseVersion(String version) {
        super(version);
    }

    public ReleaseVersion(int major, int minor, int patch) {
        super(major, minor, patch, false);
    }

    @Override
    public <T> T accept(VersionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
