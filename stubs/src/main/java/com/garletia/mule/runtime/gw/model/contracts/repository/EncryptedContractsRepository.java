// Stand-in for the gateway runtime's contract store that encrypts what another store keeps; that runtime is not here.
package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;

import java.util.List;

public class EncryptedContractsRepository implements ContractRepository {

  public EncryptedContractsRepository(ContractRepository repository, RuntimeEncrypter encrypter) {
  }

  @Override
  public void store(ApiKey apiKey, List<Contract> contracts) {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }

  @Override
  public List<Contract> load(ApiKey apiKey) {
    throw new UnsupportedOperationException("The gateway runtime's contract store is not here");
  }
}
