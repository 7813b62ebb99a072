/*
 * Declares a Mule extension whose single connection provider supplies an object store manager that
 * resolves OAuth2 clients.
 */
package com.garletia.anypoint.extension.oauth2;

import com.garletia.anypoint.extension.oauth2.connection.OAuth2ObjectStoreManagerProvider;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

@Extension(name = "agw-client-store")
@ConnectionProviders(OAuth2ObjectStoreManagerProvider.class)
public class ClientStoreConnector {

}
