/*
 * Parses version strings into major, minor, patch, a lowercase modifier and a snapshot flag, and
 * answers classification and ordering questions about them. The constructor uppercases the input,
 * checks it against one case-insensitive pattern and splits it. The modifier keeps its leading
 * dash but loses any -SNAPSHOT suffix, which is recorded in the flag instead. equals, hashCode and
 * toString all go through formattedVersion, so instances of different subclasses with the same
 * text are equal. Subclasses only supply accept for the visitor.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.exception.InvalidHotFixVersionException;
import com.garletia.anypoint.discovery.api.exception.NotParseableVersionException;
import com.garletia.anypoint.discovery.api.version.ArtifactVersion;
import com.garletia.anypoint.discovery.api.version.VersionVisitor;
import com.garletia.anypoint.discovery.core.version.comparator.MajorMinorPatchComparator;
import com.garletia.anypoint.discovery.core.version.comparator.ModifierComparator;
import com.garletia.anypoint.discovery.core.version.comparator.SameVersionSnapshotComparator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class InternalArtifactVersion implements ArtifactVersion {

    // Mule versions will be of the form:
    // <major>.<minor>.<patch>-<modifier>[-SNAPSHOT]
    private static final Pattern versionRegex = Pattern.compile(
        "^([0-9]+)\\.([0-9]+)\\.([0-9]+)(-(([a-zA-Z]+[0-9]+((-SNAPSHOT)?))|(SNAPSHOT)|([0-9]{8})|(HF-SNAPSHOT)|([0-9]{8}-[0-9]{1,2}|[0-9]{1,2}e?(-java([0-9]{1,2}))?)))?$",
        Pattern.CASE_INSENSITIVE);

    private final int major;
    private final int minor;
    private final int patch;
    private final boolean isSnapshot;
    private final String modifier;

    /**
     * For 4.2.0-rc1-SNAPSHOT, group 4 is -RC1-SNAPSHOT, so the modifier becomes -rc1 and
     * isSnapshot is true; for 4.1.1-SNAPSHOT the modifier is empty. Input that does not match
     * throws NotParseableVersionException before any parsing.
     */
    InternalArtifactVersion(String version) {
        version = version.toUpperCase();
        if (!isValid(version))
            throw new NotParseableVersionException("Cannot create version for '" + version + "'.");

        Matcher matcher = versionRegex.matcher(version);
        // matches() must run so the groups are filled; isValid has already shown it succeeds.
        matcher.matches();

        // The pattern limits only which characters appear, not how many digits, so a part too
        // large for an int makes Integer.valueOf throw NumberFormatException.
        this.major = Integer.valueOf(matcher.group(1));
        this.minor = Integer.valueOf(matcher.group(2));
        this.patch = Integer.valueOf(matcher.group(3));

        String modifier = matcher.group(4);
        this.modifier = (modifier != null ? withoutSnapshot(modifier).toLowerCase() : "");

        this.isSnapshot = modifier != null && modifier.toUpperCase().endsWith("-SNAPSHOT");
    }

    public InternalArtifactVersion(int major, int minor, int patch, boolean isSnapshot) {
        // Builds the text and parses it again, e.g. (4, 1, 1, true) becomes 4.1.1-SNAPSHOT.
        this(major + "." + minor + "." + patch + (isSnapshot ? "-SNAPSHOT" : ""));
    }

    public static boolean isValid(String possibleVersion)
    {
        Matcher matcher = versionRegex.matcher(possibleVersion);
        return matcher.matches();
    }

    @Override
    public int major() {
        return major;
    }

    @Override
    public int minor() {
        return minor;
    }

    @Override
    public int patch() {
        return patch;
    }

    public String value() {
        return formattedVersion();
    }

    /**
     * For the modifier -hf12 this returns 12. Any failure, such as a non-numeric tail or a
     * modifier shorter than three characters, is rethrown as InvalidHotFixVersionException.
     */
    public int hotFixNumber() {
        try {
            return Integer.parseInt(modifier.substring(3)); // 3 is the size of "-hf"
        } catch (Exception e) {
            throw new InvalidHotFixVersionException("Version " + value() + " is not a valid hot fix version: format must be -hfX where 'X' is an integer.", e);
        }
    }

    @Override
    public boolean olderThan(ArtifactVersion anotherVersion) {
        // A NullArtifactVersion is never treated as newer than this one; any other type that is
        // not an InternalArtifactVersion fails the cast.
        if (anotherVersion instanceof NullArtifactVersion) return false;

        InternalArtifactVersion other = (InternalArtifactVersion)anotherVersion;

        int mmpComparison = new MajorMinorPatchComparator().compare(this, anotherVersion);
        // Major, minor and patch decide first; the modifiers and then the snapshot flags only
        // break ties.
        if (mmpComparison != 0) return mmpComparison < 0;

        // We now know both are the same versions without considering modifier or isSnapshot
        String thisModifier = toComparableModifier(this);
        String otherModifier = toComparableModifier(other);
        int modifierComparison = new ModifierComparator().compare(thisModifier, otherModifier);

        if (modifierComparison != 0)
            return modifierComparison < 0;

        // now compare the snapshot flags
        int releaseComparison = new SameVersionSnapshotComparator().compare(isSnapshot, other.isSnapshot);
        return releaseComparison < 0;
    }

    // if version is snapshot and modifier is empty then its modifier will be "-"
    private String toComparableModifier(InternalArtifactVersion version) {
        return version.isSnapshot && version.modifier.equals("") ? "-" : version.modifier;
    }

    @Override
    public boolean isSnapshot() {
        return isSnapshot;
    }

    public boolean isHotFix() {
        // Also true for the bare -hf modifier of a monthly snapshot, unlike isHotFixOf.
        return modifier.toUpperCase().startsWith("-HF");
    }

    public boolean isHotFixOf(ArtifactVersion anotherVersion) {
        // Needs at least one character after -hf, e.g. 4.1.1-hf3 is a hot fix of 4.1.1 but not of
        // 4.1.2.
        return (modifier.startsWith("-hf") && modifier.length() > 3) ? new ReleaseVersion(major, minor, patch).equals(anotherVersion) : false;
    }

    public boolean isReleaseCandidate() {
        return modifier.startsWith("-rc");
    }

    @Override
    public boolean isChPatch() {
        // True for an eight-digit modifier, or for the bare -hf left by an -HF-SNAPSHOT version.
        return modifier.matches("-[0-9]{8}") || upperForChPatch(modifier).equals("-HF");
    }

    public boolean isEarlyAccess() {
        return modifier.startsWith("-ea");
    }

    @Override
    public boolean isSupportIssue() {
        // A letters-and-digits modifier that is no hotfix, release candidate or early access,
        // e.g. "-se12345".
        return modifier.matches("-[a-z]+[0-9]+") && !isHotFix() && !isReleaseCandidate() && !isEarlyAccess();
    }

    @Override
    public ArtifactVersion release() {
        // A CH patch cannot be mapped to a release, so callers must check isChPatch first.
        if (isChPatch())
            throw new InvalidHotFixVersionException("Cannot create release version '" + toString() + "' as I'm not sure the date. #whatYearIsIt");

        // Early access and release candidate modifiers are dropped and any other modifier is kept,
        // while the snapshot flag is always dropped: 4.2.0-rc1-SNAPSHOT gives 4.2.0, and 4.1.1-hf3
        // gives 4.1.1-hf3.
        String newModifier = (isEarlyAccess() || isReleaseCandidate()) ? "" : modifier;

        return new ReleaseVersion(major + "." + minor + "." + patch + newModifier);
    }

    public abstract <T> T accept(VersionVisitor<T> visitor);

    @Override
    public String toString() {
        return formattedVersion();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InternalArtifactVersion)) return false;
        InternalArtifactVersion that = (InternalArtifactVersion) o;
        return formattedVersion().equals(that.formattedVersion());
    }

    @Override
    public int hashCode() {
        return formattedVersion().hashCode();
    }

    private String formattedVersion() {
        // Modifiers print in lowercase except the bare -hf, so 4.1.1-HF-SNAPSHOT prints back
        // unchanged but input 4.1.1-HF3 prints as 4.1.1-hf3.
        return String.format("%d.%d.%d%s%s", major, minor, patch, upperForChPatch(modifier), isSnapshot ? "-SNAPSHOT" : "");
    }

    private String upperForChPatch(String modifier) {
        // Only the exact -hf is uppercased; -hf3 stays lowercase.
        if (modifier.equals("-hf"))
            modifier = modifier.toUpperCase();

        return modifier;
    }

    private String withoutSnapshot(String modifier) {
        String substring = modifier;

        // Cuts at the first -SNAPSHOT, ignoring case, so -RC1-SNAPSHOT becomes -RC1 and -SNAPSHOT
        // becomes empty.
        int index = snapshotIndex(modifier);
        if (index > -1)
            substring = modifier.substring(0, index);

        return substring != null ? substring : "";
    }

    private int snapshotIndex(String modifier) {
        return modifier != null ? modifier.toUpperCase().indexOf("-SNAPSHOT") : -1;
    }
}
