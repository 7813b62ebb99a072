// Stand-in for the gateway runtime's clients repository: a client as the platform holds it.
package com.garletia.mule.runtime.gw.api.client;

import java.io.Serializable;
import java.util.List;

public class CoreServicesClient implements Serializable {

  private final String id;
  private final String secret;
  private final List<String> redirectionUris;

  public CoreServicesClient(String id, String secret, List<String> redirectionUris) {
    this.id = id;
    this.secret = secret;
    this.redirectionUris = redirectionUris;
  }

  public String id() {
    return id;
  }

  public String secret() {
    return secret;
  }

  public List<String> redirectionUris() {
    return redirectionUris;
  }
}
