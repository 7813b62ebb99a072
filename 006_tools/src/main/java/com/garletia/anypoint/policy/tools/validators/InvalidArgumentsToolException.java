package com.garletia.anypoint.policy.tools.validators;

/**
 * Exception to catch the argument grammar failures the tool could have.
 */
public class InvalidArgumentsToolException extends Exception {

  private static final long serialVersionUID = -8896148884884191194L;

  /**
   * The main tool prints this message to the user after a fixed prefix, then exits with 1.
   */
  public InvalidArgumentsToolException(String message) {
    super(message);
  }

}
