// Stand-in for the licence manager's exception: thrown when no valid licence is installed.
package com.mulesource.licm;

public class LicenseKeyException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseKeyException(String message) {
    super(message);
  }
}
