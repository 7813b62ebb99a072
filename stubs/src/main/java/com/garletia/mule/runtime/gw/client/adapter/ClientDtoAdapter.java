// Stand-in for the gateway runtime's client read from a platform client record.
package com.garletia.mule.runtime.gw.client.adapter;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;

public class ClientDtoAdapter extends Client {

  public ClientDtoAdapter(ApiClientDto dto) {
    super(dto.getId(), dto.getSecret(), dto.getName());
  }
}
