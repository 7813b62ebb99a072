/*
 * Marks monthly snapshot versions and declares nothing beyond ArtifactVersion itself.
 */
package com.garletia.anypoint.discovery.api.version;

public interface MonthlySnapshot extends ArtifactVersion {
}
