// Stand-in for the licence manager's key: the terms a key would carry; the stand-in manager refuses it.
package com.garletia.licm.impl;

import java.util.Date;

public class MuleLicenseKey {

  public void setExpirationDate(Date expirationDate) {
  }

  public void setEvaluation(boolean evaluation) {
  }

  public void setLicenseKeyFile(String licenseKeyFile) {
  }
}
