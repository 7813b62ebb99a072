/*
 * Checks that validating the installed licence throws LicenseKeyException, while validating a null
 * key returns without error.
 */
package com.garletia.anypoint.license;

import static org.junit.Assert.assertThrows;

import com.mulesource.licm.LicenseKeyException;

import org.junit.Test;

public class GatewayEntitlementValidatorTestCase {

  @Test
  public void installedLicenceIsRefused() {
    assertThrows(LicenseKeyException.class, GatewayEntitlementValidator::validate);
  }

  @Test
  public void noKeyIsNotChecked() throws Exception {
    GatewayEntitlementValidator.validate(null);
  }

}
