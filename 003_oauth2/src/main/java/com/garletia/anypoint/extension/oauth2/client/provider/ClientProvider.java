/*
 * Lookup contract: an empty result means the client does not exist, while PlatformOfflineException
 * means the source could not answer.
 */
package com.garletia.anypoint.extension.oauth2.client.provider;

import com.garletia.anypoint.extension.oauth2.client.connection.PlatformOfflineException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;

import java.util.Optional;

public interface ClientProvider {

  Optional<CoreServicesClient> getById(String id) throws  PlatformOfflineException;
}
