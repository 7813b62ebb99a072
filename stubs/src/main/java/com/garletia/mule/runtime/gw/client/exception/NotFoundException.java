// Stand-in for the gateway runtime's error on something the platform does not hold.
package com.garletia.mule.runtime.gw.client.exception;

public class NotFoundException extends RuntimeException {

  public NotFoundException(String message) {
    super(message);
  }
}
