/*
 * Marks versions of no known kind and declares nothing beyond ArtifactVersion.
 */
package com.garletia.anypoint.discovery.api.version;

public interface UnknownVersion extends ArtifactVersion {
}
