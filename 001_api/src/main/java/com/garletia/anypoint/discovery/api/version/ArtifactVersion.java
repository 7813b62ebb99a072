package com.garletia.anypoint.discovery.api.version;

public interface ArtifactVersion {

  int major();

  int minor();

  int patch();

  String value();

  boolean olderThan(ArtifactVersion anotherVersion);

  boolean isSnapshot();

  boolean isHotFix();

  int hotFixNumber();

  boolean isChPatch();

  boolean isSupportIssue();

  /**
   * The released version this one leads to, without the snapshot flag.
   */
  ArtifactVersion release();

  static ArtifactVersion create(String version) {
    return new InternalArtifactVersion(version);
  }

  static ArtifactVersion create(int major, int minor, int patchLevel, boolean isSnapshot) {
    return new InternalArtifactVersion(major, minor, patchLevel, isSnapshot);
  }

  /**
   * check if a String is a valid ArtifactVersion
   */
  static boolean isValidVersion(String possibleVersion) {
    // Only plain x.y.z with an optional -SNAPSHOT matches, so issue-suffixed snapshots are
    // rejected. A null argument throws NullPointerException.
    return possibleVersion.matches("^[0-9]+\\.[0-9]+\\.[0-9]+(-SNAPSHOT)?$");
  }

}
