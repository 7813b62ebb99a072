// Stand-in for the licence manager: a licence-server stand-in that always refuses.
package com.mulesource.licm;

public class LicenseManager {

  public EnterpriseLicenseKey validate(String product) throws LicenseKeyException {
    throw new LicenseKeyException("No valid licence is installed for " + product);
  }
}
