package com.garletia.anypoint.discovery.api.version;

/**
 * Builds the version of the right kind for a version string.
 */
public interface ArtifactVersionFactory {

  ArtifactVersion create(String version);
}
