/*
 * Checked error wrapping a failure to resolve a product's versions.
 */
package com.garletia.anypoint.discovery.api.exception;

public class VersionDiscoveryException extends Exception {

  public VersionDiscoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
