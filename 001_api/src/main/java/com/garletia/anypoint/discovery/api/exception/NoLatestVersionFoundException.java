/*
 * Unchecked error raised when discovery ends with no usable versions.
 */
package com.garletia.anypoint.discovery.api.exception;

public class NoLatestVersionFoundException extends RuntimeException {

  public NoLatestVersionFoundException(String message) {
    super(message);
  }
}
