// Stand-in for the licence manager's key: the terms a key would carry; the stand-in manager refuses it.
package com.garletia.licm.impl;

import java.util.Date;

public class MuleLicenseKey {

  private Date expirationDate;
  private boolean evaluation;
  private String licenseKeyFile;

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }

  public void setEvaluation(boolean evaluation) {
    this.evaluation = evaluation;
  }

  public void setLicenseKeyFile(String licenseKeyFile) {
    this.licenseKeyFile = licenseKeyFile;
  }
}
