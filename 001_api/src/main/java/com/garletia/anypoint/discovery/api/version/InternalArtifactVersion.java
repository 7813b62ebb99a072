/*
 * Immutable major.minor.patch version, optionally carrying a snapshot flag and a support-issue
 * suffix, parsed from text or built from numbers. value(), toString(), equals and hashCode all go
 * through formattedVersion, so two instances are equal exactly when their rendered strings match.
 * Ordering is delegated to ArtifactVersionComparator.
 */
package com.garletia.anypoint.discovery.api.version;

import com.garletia.anypoint.discovery.api.exception.InvalidHotFixVersionException;

class InternalArtifactVersion implements ArtifactVersion {

  private final int major;
  private final int minor;
  private final int patch;
  private final boolean isSnapshot;
  /**
   * Support-issue text including its leading hyphen, e.g. -SE-123; empty when there is none.
   */
  private final String jiraIssue;

  InternalArtifactVersion(String version) {
    try {
      String[] dotSplittedValues = version.split("\\.");
      this.major = Integer.valueOf(dotSplittedValues[0]);
      this.minor = Integer.valueOf(dotSplittedValues[1]);
      // The leading digits of the third part are the patch level.
      this.patch = Integer.valueOf(dotSplittedValues[2].split("\\D")[0]);
      // Must be set before parseJiraIssue, which reads this field.
      this.isSnapshot = dotSplittedValues[2].contains("-SNAPSHOT");
      this.jiraIssue = parseJiraIssue(dotSplittedValues[2]);
    } catch (Exception e) {
      // Any parsing failure, such as fewer than three dot-separated parts or a non-numeric major,
      // ends up here as IllegalArgumentException.
      throw new IllegalArgumentException(String.format("%s is not a valid ArtifactVersion", version));
    }
  }

  public InternalArtifactVersion(int major, int minor, int patch, boolean isSnapshot) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.isSnapshot = isSnapshot;
    this.jiraIssue = "";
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

  @Override
  public String value() {
    return formattedVersion();
  }

  @Override
  public boolean olderThan(ArtifactVersion anotherVersion) {
    // Ties on numbers fall back to value text, so 4.2.1 is older than 4.2.1-SNAPSHOT.
    return (new ArtifactVersionComparator().compare(this, anotherVersion)) < 0;
  }

  @Override
  public boolean isSnapshot() {
    return isSnapshot;
  }

  // This format has no hotfix or CH patch modifier.
  @Override
  public boolean isHotFix() {
    return false;
  }

  @Override
  public int hotFixNumber() {
    // Always throws, since isHotFix is always false for this type.
    throw new InvalidHotFixVersionException(formattedVersion() + " is not a hot fix version");
  }

  @Override
  public boolean isChPatch() {
    return false;
  }

  @Override
  public boolean isSupportIssue() {
    return !jiraIssue.isEmpty();
  }

  @Override
  public ArtifactVersion release() {
    // Drops both the snapshot flag and any issue suffix: 4.2.1-SE-123-SNAPSHOT gives 4.2.1.
    return new InternalArtifactVersion(major, minor, patch, false);
  }

  @Override
  public String toString() {
    return formattedVersion();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InternalArtifactVersion)) {
      return false;
    }
    InternalArtifactVersion that = (InternalArtifactVersion) o;
    return formattedVersion().equals(that.formattedVersion());
  }

  @Override
  public int hashCode() {
    return formattedVersion().hashCode();
  }

  private String formattedVersion() {
    return String.format("%d.%d.%d%s%s", major, minor, patch, jiraIssue, isSnapshot ? "-SNAPSHOT" : "");
  }

  private boolean containsIssueNumber(String value) {
    return !value.toUpperCase().equals("-SNAPSHOT");
  }

  private String parseJiraIssue(String dotSplittedValue) {
    // For third part 1-SE-123-SNAPSHOT the slice runs from the first hyphen to the last, giving
    // -SE-123. For plain 1-SNAPSHOT both hyphens are at the same index, giving an empty string.
    return (isSnapshot && containsIssueNumber(dotSplittedValue))
        ? dotSplittedValue.substring(dotSplittedValue.indexOf('-'), dotSplittedValue.lastIndexOf('-'))
        : "";
  }
}
