// Stand-in for the OAuth2 provider module API: an unknown client.
package com.garletia.modules.oauth2.provider.api.client;

public class NoSuchClientException extends RuntimeException {

}
