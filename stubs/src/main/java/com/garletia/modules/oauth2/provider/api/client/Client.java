// Stand-in for the OAuth2 provider module API: a registered OAuth2 client.
package com.garletia.modules.oauth2.provider.api.client;

import com.garletia.modules.oauth2.provider.api.Constants.RequestGrantType;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class Client implements Serializable {

  private final String clientId;
  private final String clientSecret;
  private final ClientType type;
  private final List<String> redirectUris;
  private final Set<RequestGrantType> authorizedGrantTypes;

  public Client(String clientId, String clientSecret, ClientType type, List<String> redirectUris,
                Set<RequestGrantType> authorizedGrantTypes, String clientName) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.type = type;
    this.redirectUris = redirectUris;
    this.authorizedGrantTypes = authorizedGrantTypes;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public ClientType getType() {
    return type;
  }

  public List<String> getRedirectUris() {
    return redirectUris;
  }

  public Set<RequestGrantType> getAuthorizedGrantTypes() {
    return authorizedGrantTypes;
  }
}
