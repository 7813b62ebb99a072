// Stand-in for the gateway runtime's clients repository: looks clients up on the platform.
package com.garletia.mule.runtime.gw.api.client;

public interface ClientsRepository {

  CoreServicesClient getBy(String id) throws ClientsRepositoryException;
}
