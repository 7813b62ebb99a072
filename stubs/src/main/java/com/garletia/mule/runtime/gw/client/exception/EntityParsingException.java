// Stand-in for the gateway runtime's error on a request entity it cannot write.
package com.garletia.mule.runtime.gw.client.exception;

public class EntityParsingException extends RuntimeException {

  public EntityParsingException(String message) {
    super(message);
  }
}
