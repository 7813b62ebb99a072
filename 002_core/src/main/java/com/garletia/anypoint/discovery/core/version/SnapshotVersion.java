/*
 * Snapshot version, built from text or from three numbers with the snapshot flag set, e.g. (4, 2,
 * 0) parses 4.2.0-SNAPSHOT; accept hands this instance to the visitor.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.Snapshot;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;

public class SnapshotVersion extends InternalArtifactVersion implements Snapshot {

    public SnapshotVersion(String version) {
        super(version);
    }

    public SnapshotVersion(int major, int minor, int patch) {
        super(major, minor, patch, true);
    }

    @Override
    public <T> T accept(VersionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
