// Stand-in for the gateway runtime's client of an API: id, secret and name.
package com.garletia.mule.runtime.gw.api.client;

public class Client {

  private final String id;
  private final String secret;
  private final String name;

  protected Client(String id, String secret, String name) {
    this.id = id;
    this.secret = secret;
    this.name = name;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String id() {
    return id;
  }

  public String secret() {
    return secret;
  }

  public String name() {
    return name;
  }

  public static class Builder {

    private String id;
    private String secret;
    private String name;

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withSecret(String secret) {
      this.secret = secret;
      return this;
    }

    public Builder withName(String name) {
      this.name = name;
      return this;
    }

    public Client build() {
      return new Client(id, secret, name);
    }
  }
}
