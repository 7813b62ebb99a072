// Stand-in for the gateway runtime's contract: the client an API admits.
package com.garletia.mule.runtime.gw.api.contract;

import com.garletia.mule.runtime.gw.api.client.Client;

public class Contract {

  private final Client client;

  private Contract(Client client) {
    this.client = client;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Client client() {
    return client;
  }

  public static class Builder {

    private Client client;

    public Builder withClient(Client client) {
      this.client = client;
      return this;
    }

    public Contract build() {
      return new Contract(client);
    }
  }
}
