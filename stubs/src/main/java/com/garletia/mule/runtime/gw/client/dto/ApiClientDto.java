// Stand-in for the gateway runtime's record of a client as the platform sends it.
package com.garletia.mule.runtime.gw.client.dto;

import java.util.Set;

public class ApiClientDto {

  private final String id;
  private final String secret;
  private final String name;
  private final Set<String> redirectUris;

  public ApiClientDto(String id, String secret, String name, String organizationId, String description, String apiId,
                      String url, Set<String> redirectUris) {
    this.id = id;
    this.secret = secret;
    this.name = name;
    this.redirectUris = redirectUris;
  }

  public String getId() {
    return id;
  }

  public String getSecret() {
    return secret;
  }

  public String getName() {
    return name;
  }

  public Set<String> getRedirectUris() {
    return redirectUris;
  }
}
