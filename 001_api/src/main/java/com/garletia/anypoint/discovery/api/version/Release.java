/*
 * Marks release versions and declares nothing beyond ArtifactVersion itself.
 */
package com.garletia.anypoint.discovery.api.version;

public interface Release extends ArtifactVersion {
}
