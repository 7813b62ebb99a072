/*
 * Orders artifact versions: major, minor and patch are compared as numbers first, and only when
 * all three tie do the snapshot, support-issue and hot-fix rules decide, in that order. The
 * snapshot rule is skipped when either side is a hot fix, and is applied inside the hot-fix rule
 * once both hot-fix numbers match.
 */
package com.garletia.anypoint.discovery.core.version.comparator;

import com.garletia.anypoint.discovery.api.version.ArtifactVersion;

import java.util.Comparator;

public class ArtifactVersionComparator implements Comparator<ArtifactVersion> {

    @Override
    public int compare(ArtifactVersion aVersion, ArtifactVersion anotherVersion) {
        int comparison = compareByMajorMinorPatch(aVersion, anotherVersion);
        if (comparison == 0) {
            // For two 1.2.3 versions, one a snapshot and neither a hot fix, this returns -1, so
            // the snapshot sorts first.
            comparison = compareBySnapshot(aVersion, anotherVersion);
            // The support-issue and hot-fix checks run only while the result is still zero, so a
            // later rule never overrides an earlier nonzero result.
            if (comparison == 0) {
                comparison = compareBySupportIssue(aVersion, anotherVersion);
            }
            if (comparison == 0) {
                comparison = compareByHotFix(aVersion, anotherVersion);
            }
        }
        return comparison;
    }

    private int compareByMajorMinorPatch(ArtifactVersion aVersion, ArtifactVersion anotherVersion) {
        int comparison = compareNumber(aVersion.major(), anotherVersion.major());
        if (comparison == 0) {
            comparison = compareNumber(aVersion.minor(), anotherVersion.minor());
        }
        if (comparison == 0) {
            comparison = compareNumber(aVersion.patch(), anotherVersion.patch());
        }
        return comparison;
    }

    private int compareBySupportIssue(ArtifactVersion aVersion, ArtifactVersion anotherVersion) {
        if (aVersion.isSupportIssue() && anotherVersion.isSupportIssue()) {
            // Two support-issue versions are ordered by their value() results, and a support issue
            // sorts before any version that is not one.
            return aVersion.value().compareTo(anotherVersion.value());
        } else if (aVersion.isSupportIssue() && !anotherVersion.isSupportIssue()) {
            return -1;
        } else if (!aVersion.isSupportIssue() && anotherVersion.isSupportIssue()) {
            return 1;
        }
        return 0;
    }

    private int compareByHotFix(ArtifactVersion aVersion, ArtifactVersion anotherVersion) {
        // A hot fix sorts after the same core version without one.
        if (aVersion.isHotFix() && !anotherVersion.isHotFix()) {
            return 1;
        } else if (!aVersion.isHotFix() && anotherVersion.isHotFix()) {
            return -1;
        } else if (aVersion.isHotFix() && anotherVersion.isHotFix()) {
            int comparison = compareNumber(hotFixNumber(aVersion), hotFixNumber(anotherVersion));
            if (comparison == 0) {
                // When the hot-fix numbers are equal, the snapshot sorts first, and two snapshots
                // or two releases stay equal.
                if (aVersion.isSnapshot() && !anotherVersion.isSnapshot()) {
                    return -1;
                } else if (!aVersion.isSnapshot() && anotherVersion.isSnapshot()) {
                    return 1;
                }
            }
            return comparison;
        }

        return 0;
    }

    /**
     * The bare "-hf" modifier carries no number and sorts after every numbered hotfix.
     */
    private int hotFixNumber(ArtifactVersion version) {
        // Integer.MAX_VALUE makes compareNumber place it after any numbered hot fix, and two such
        // versions tie.
        return version.isChPatch() ? Integer.MAX_VALUE : version.hotFixNumber();
    }

    private int compareBySnapshot(ArtifactVersion aVersion, ArtifactVersion anotherVersion) {
        if (aVersion.isHotFix() || anotherVersion.isHotFix()) {
            return 0;
        } else if (aVersion.isSnapshot() && !anotherVersion.isSnapshot()) {
            return -1;
        } else if (!aVersion.isSnapshot() && anotherVersion.isSnapshot()) {
            return 1;
        }
        return 0;
    }

    private int compareNumber(int aNumber, int anotherNumber) {
        // Comparing instead of subtracting keeps the sign correct even for Integer.MAX_VALUE.
        if (aNumber > anotherNumber) {
            return 1;
        } else if (aNumber < anotherNumber) {
            return -1;
        }
        return 0;
    }

}
