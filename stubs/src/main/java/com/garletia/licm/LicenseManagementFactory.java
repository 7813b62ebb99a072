// Stand-in for the licence manager's factory; its managers always refuse.
package com.garletia.licm;

public class LicenseManagementFactory {

  private static final LicenseManagementFactory INSTANCE = new LicenseManagementFactory();

  public static LicenseManagementFactory getInstance() {
    return INSTANCE;
  }

  public LicenseManager createLicenseManager(String product) {
    return new LicenseManager(product);
  }
}
