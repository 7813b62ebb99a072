// Stand-in for the OAuth2 provider module API: its constants.
package com.garletia.modules.oauth2.provider.api;

public class Constants {

  public enum RequestGrantType {
    AUTHORIZATION_CODE, CLIENT_CREDENTIALS, PASSWORD, REFRESH_TOKEN, TOKEN
  }
}
