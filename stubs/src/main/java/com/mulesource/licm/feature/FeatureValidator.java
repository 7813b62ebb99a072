// Stand-in for the licence manager's feature check: refuses every key.
package com.mulesource.licm.feature;

import com.mulesource.licm.EnterpriseLicenseKey;

import de.schlichtherle.license.LicenseContentException;

public class FeatureValidator {

  private final Feature feature;

  public FeatureValidator(Feature feature) {
    this.feature = feature;
  }

  public void validate(EnterpriseLicenseKey key) throws LicenseContentException {
    throw new LicenseContentException("The licence does not carry the feature " + feature);
  }
}
