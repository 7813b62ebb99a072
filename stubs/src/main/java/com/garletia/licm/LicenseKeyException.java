// Stand-in for the licence manager's exception: a licence was refused.
package com.garletia.licm;

public class LicenseKeyException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseKeyException(String message) {
    super(message);
  }
}
