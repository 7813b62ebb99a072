/*
 * Release candidate version: it parses like any other version, and accept hands this instance to
 * the visitor's overload for this class.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.ReleaseCandidate;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;

public class ReleaseCandidateVersion extends InternalArtifactVersion implements ReleaseCandidate {

    public ReleaseCandidateVersion(String version) {
        super(version);
    }

    @Override
    public <T> T accept(VersionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
