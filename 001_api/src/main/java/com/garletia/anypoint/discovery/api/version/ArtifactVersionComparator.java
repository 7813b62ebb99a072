package com.garletia.anypoint.discovery.api.version;

import java.util.Comparator;

/**
 * Orders versions by their major, minor and patch numbers, then by their formatted value strings.
 */
public class ArtifactVersionComparator implements Comparator<ArtifactVersion> {

  @Override
  public int compare(ArtifactVersion aVersion,
                     ArtifactVersion anotherVersion) {
    return Comparator.comparingInt(ArtifactVersion::major).thenComparingInt(ArtifactVersion::minor)
        .thenComparingInt(ArtifactVersion::patch).thenComparing(ArtifactVersion::value)
        .compare(aVersion, anotherVersion);
  }
}
