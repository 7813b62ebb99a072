// Stand-in for the gateway runtime's store of the contracts of each API.
package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.List;

public interface ContractRepository {

  void store(ApiKey apiKey, List<Contract> contracts);

  List<Contract> load(ApiKey apiKey);
}
