package com.garletia.anypoint.examples;

import com.garletia.anypoint.license.GatewayEntitlementValidator;

/**
 * Asks for the gateway entitlement of the installed licence and prints the refusal it gets.
 */
public class LicenseExample {

  public static void main(String[] args) {
    try {
      GatewayEntitlementValidator.validate();
      System.out.println("The licence carries the gateway feature");
    } catch (Exception e) {
      System.out.println("Refused: " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

}
