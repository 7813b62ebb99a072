// Stand-in for the gateway runtime's error on a platform answer it cannot read.
package com.garletia.mule.runtime.gw.client.exception;

public class EntityUnparsingException extends RuntimeException {

  private final int statusCode;

  public EntityUnparsingException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int statusCode() {
    return statusCode;
  }
}
