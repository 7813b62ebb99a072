// Stand-in for the gateway runtime's error when the platform cannot be reached.
package com.garletia.mule.runtime.gw.client.exception;

public class HttpConnectionException extends RuntimeException {

  private final int statusCode;

  public HttpConnectionException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int statusCode() {
    return statusCode;
  }
}
