// Stand-in for the gateway runtime's contract service: the contracts of each API, and API tracking.
package com.garletia.mule.runtime.gw.api.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

public interface ContractService {

  ApiContracts contracts(ApiKey apiKey);

  void track(ApiKey apiKey, String entityTag);
}
