/*
 * Unchecked exception for asking a version for a hotfix part it does not have.
 */
package com.garletia.anypoint.discovery.api.exception;

public class InvalidHotFixVersionException extends RuntimeException {

  public InvalidHotFixVersionException(String message) {
    super(message);
  }

  public InvalidHotFixVersionException(String message, Throwable cause) {
    super(message, cause);
  }
}
