/*
 * Unchecked exception for a version string that the version grammar cannot parse.
 */
package com.garletia.anypoint.discovery.api.exception;

public class NotParseableVersionException extends RuntimeException {

  public NotParseableVersionException(String message) {
    super(message);
  }
}
