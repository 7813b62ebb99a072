// Stand-in for the gateway runtime's error on an unexpected platform status.
package com.garletia.mule.runtime.gw.client.exception;

public class HttpResponseException extends RuntimeException {

  private final int statusCode;

  public HttpResponseException(String message) {
    this(message, 0);
  }

  public HttpResponseException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int statusCode() {
    return statusCode;
  }
}
