/*
 * Accepts exactly the strings that the shared, case-insensitive version pattern of
 * InternalArtifactVersion matches.
 */
package com.garletia.anypoint.discovery.core.version;

import com.garletia.anypoint.discovery.api.version.ArtifactVersionValidator;

public class MuleArtifactVersionValidator implements ArtifactVersionValidator {

    @Override
    public boolean isValid(String possibleVersion) {
        return InternalArtifactVersion.isValid(possibleVersion);
    }
}
