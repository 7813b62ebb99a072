// Stand-in for the gateway runtime's contract store in a file of the runtime's home; that runtime is not here.
package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.io.File;
import java.util.List;

public class MapDBContractRepository implements ContractRepository {

  public static File getDbFile() {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }

  @Override
  public void store(ApiKey apiKey, List<Contract> contracts) {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }

  @Override
  public List<Contract> load(ApiKey apiKey) {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }

  public boolean contains(ApiKey apiKey) {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }

  public boolean containsSla(ApiKey apiKey) {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }

  public void dispose() {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }
}
