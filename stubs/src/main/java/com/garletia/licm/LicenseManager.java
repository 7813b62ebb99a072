// Stand-in for the licence manager: a licence-server stand-in that refuses every key, so none is ever installed.
package com.garletia.licm;

import com.garletia.licm.impl.MuleLicenseKey;

public class LicenseManager {

  private final String product;

  LicenseManager(String product) {
    this.product = product;
  }

  public void install(MuleLicenseKey key) throws LicenseKeyException {
    throw new LicenseKeyException("The licence for " + product + " was refused");
  }

  public void unInstall() throws LicenseKeyException {
    // No key is ever installed, so there is nothing to remove.
  }
}
