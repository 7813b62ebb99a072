package com.garletia.anypoint.discovery.api.version;

import java.util.Comparator;

/**
 * Orders versions by comparing their formatted value strings.
 */
public class ArtifactVersionComparator implements Comparator<ArtifactVersion> {

  @Override
  public int compare(ArtifactVersion aVersion,
                     ArtifactVersion anotherVersion) {
    return aVersion.value().compareTo(anotherVersion.value());
  }
}
