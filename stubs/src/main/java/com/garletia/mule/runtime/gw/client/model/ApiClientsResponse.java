// Stand-in for the gateway runtime's answer of the platform with an API's clients.
package com.garletia.mule.runtime.gw.client.model;

import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;

import java.util.List;

public interface ApiClientsResponse {

  List<ApiClientDto> getClients();

  String getContractsEntityTag();

  boolean hasUpdates();
}
