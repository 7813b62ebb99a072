package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.ArtifactVersion;
import com.garletia.anypoint.discovery.api.version.ArtifactVersionFactory;

/**
 * Picks the kind of a version string from its modifier: "-HF-SNAPSHOT" is a monthly snapshot, any
 * other "-SNAPSHOT" a snapshot, then early access, release candidate, release (no modifier, hotfix,
 * date or support issue); anything else the grammar allows is unknown. Throws
 * NotParseableVersionException for a string outside the grammar.
 */
public class MuleArtifactVersionFactory implements ArtifactVersionFactory {

    @Override
    public ArtifactVersion create(String version) {
        InternalArtifactVersion parsed = new UnknownArtifactVersion(version);
        String mmp = parsed.major() + "." + parsed.minor() + "." + parsed.patch();
        if (parsed.isSnapshot())
            return parsed.isChPatch() && parsed.isHotFix() ? new MonthlySnapshotVersion(mmp) : new SnapshotVersion(version);
        if (parsed.isEarlyAccess())
            return new EarlyAccessVersion(version);
        if (parsed.isReleaseCandidate())
            return new ReleaseCandidateVersion(version);
        if (parsed.value().equals(mmp) || parsed.isHotFix() || parsed.isChPatch() || parsed.isSupportIssue())
            return new ReleaseVersion(version);
        return parsed;
    }
}
