/*
 * Unchecked exception that carries a message and, optionally, the exception that caused it, so
 * callers need no throws clause.
 */
package com.garletia.anypoint.tests.infrastructure.exception;

public class AppDeploymentException extends RuntimeException {

    private static final long serialVersionUID = -513956345880998633L;

    public AppDeploymentException(String message) {
        super(message);
    }

    public AppDeploymentException(String message, Exception cause) {
        super(message, cause);
    }
}
