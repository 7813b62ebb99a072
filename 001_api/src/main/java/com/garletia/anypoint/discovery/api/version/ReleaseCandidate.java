/*
 * Marks release candidate versions and declares nothing beyond ArtifactVersion itself.
 */
package com.garletia.anypoint.discovery.api.version;

public interface ReleaseCandidate extends ArtifactVersion {
}
