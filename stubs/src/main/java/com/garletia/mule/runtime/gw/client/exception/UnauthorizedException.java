// Stand-in for the gateway runtime's error on credentials the platform refuses.
package com.garletia.mule.runtime.gw.client.exception;

public class UnauthorizedException extends RuntimeException {

  public UnauthorizedException(String message, String details, int statusCode) {
    super(message + ": " + details + " (" + statusCode + ")");
  }
}
