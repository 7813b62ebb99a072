/*
 * Tells whether a string is an acceptable version string, without building a version.
 */
package com.garletia.anypoint.discovery.api.version;

public interface ArtifactVersionValidator {

  boolean isValid(String possibleVersion);
}
