// Stand-in for the OAuth2 provider module API: the OAuth2 client types.
package com.garletia.modules.oauth2.provider.api.client;

public enum ClientType {
  CONFIDENTIAL
}
