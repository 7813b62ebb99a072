package com.garletia.anypoint.discovery.api.version;

import java.util.Comparator;

/**
 * Orders versions by their major, minor and patch numbers, then by their formatted value strings.
 */
public class ArtifactVersionComparator implements Comparator<ArtifactVersion> {

  private static final Comparator<ArtifactVersion> BY_NUMBERS_THEN_VALUE = Comparator
      .comparingInt(ArtifactVersion::major).thenComparingInt(ArtifactVersion::minor)
      .thenComparingInt(ArtifactVersion::patch).thenComparing(ArtifactVersion::value);

  @Override
  public int compare(ArtifactVersion aVersion,
                     ArtifactVersion anotherVersion) {
    return BY_NUMBERS_THEN_VALUE.compare(aVersion, anotherVersion);
  }
}
