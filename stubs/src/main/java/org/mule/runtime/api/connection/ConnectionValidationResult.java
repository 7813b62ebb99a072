// Stand-in for the runtime host's connection API: the outcome of validating a connection.
package org.mule.runtime.api.connection;

public class ConnectionValidationResult {

  private ConnectionValidationResult() {}

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult();
  }
}
