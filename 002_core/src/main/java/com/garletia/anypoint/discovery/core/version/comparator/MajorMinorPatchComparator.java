package com.garletia.anypoint.discovery.core.version.comparator;

import com.garletia.anypoint.discovery.api.version.ArtifactVersion;

import java.util.Comparator;

/**
 * Orders versions by major, then minor, then patch; modifiers and snapshot flags are not looked at.
 */
public class MajorMinorPatchComparator implements Comparator<ArtifactVersion> {

    @Override
    public int compare(ArtifactVersion aVersion, ArtifactVersion anotherVersion) {
        int comparison = Integer.compare(aVersion.major(), anotherVersion.major());
        if (comparison == 0) {
            comparison = Integer.compare(aVersion.minor(), anotherVersion.minor());
        }
        if (comparison == 0) {
            comparison = Integer.compare(aVersion.patch(), anotherVersion.patch());
        }
        return comparison;
    }
}
