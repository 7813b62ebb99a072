/*
 * Early access version: parsing is inherited unchanged, and accept passes this instance to the
 * visitor so that the overload for this class is chosen.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.EarlyAccess;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;

public class EarlyAccessVersion extends InternalArtifactVersion implements EarlyAccess {

    public EarlyAccessVersion(String version) {
        super(version);
    }

    @Override
    public <T> T accept(VersionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
