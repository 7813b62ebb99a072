/*
 * Version class with no behaviour of its own: parsing comes from InternalArtifactVersion, and
 * accept hands this instance to the visitor's overload for this class.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.UnknownVersion;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;

public class UnknownArtifactVersion extends InternalArtifactVersion implements UnknownVersion {

    public UnknownArtifactVersion(String version) {
        super(version);
    }

    @Override
    public <T> T accept(VersionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
