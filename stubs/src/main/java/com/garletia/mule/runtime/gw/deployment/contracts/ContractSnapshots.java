// Stand-in for the gateway runtime's snapshots of the contracts and service levels of each API.
package com.garletia.mule.runtime.gw.deployment.contracts;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.List;

public interface ContractSnapshots {

  void slas(ApiKey apiKey, List<Sla> slas);
}
