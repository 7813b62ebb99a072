// Stand-in for the gateway runtime's clients repository backed by the platform's core services.
package com.garletia.mule.runtime.gw.deployment.service;

import com.garletia.mule.runtime.gw.api.client.ClientsRepository;

public interface CoreServicesClientsRepository extends ClientsRepository {
}
