/*
 * Unchecked exception holding a message and, optionally, the causing exception; as a
 * RuntimeException it needs no throws clause.
 */
package com.garletia.anypoint.tests.infrastructure.exception;

public class AppUndeploymentException extends RuntimeException {

  private static final long serialVersionUID = 4998665471151778399L;

  public AppUndeploymentException(String message) {
    super(message);
  }

  public AppUndeploymentException(String message, Exception e) {
    super(message, e);
  }
}
