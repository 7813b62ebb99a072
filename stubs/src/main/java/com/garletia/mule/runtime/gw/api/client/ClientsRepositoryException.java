// Stand-in for the gateway runtime's clients repository: a failed lookup with the platform's HTTP status.
package com.garletia.mule.runtime.gw.api.client;

public class ClientsRepositoryException extends Exception {

  private final int status;

  public ClientsRepositoryException(int status) {
    super("Clients repository answered with status " + status);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
