/*
 * Monthly snapshot built from a major.minor.patch string by appending -HF-SNAPSHOT, e.g. 4.1.1
 * becomes 4.1.1-HF-SNAPSHOT, which isChPatch reports as a CH patch.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.MonthlySnapshot;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;

public class MonthlySnapshotVersion extends InternalArtifactVersion implements MonthlySnapshot {

    public MonthlySnapshotVersion(String mmp) {
        super(mmp + "-HF-SNAPSHOT");
    }

    @Override
    public <T> T accept(VersionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
