// Stand-in for the gateway runtime's contracts of one API.
package com.garletia.mule.runtime.gw.api;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;

import java.util.List;

public interface ApiContracts {

  Client validate(String clientId, String clientSecret) throws ForbiddenClientException;

  Client validate(String clientId) throws ForbiddenClientException;

  Sla sla(Client client) throws ForbiddenClientException;

  List<Contract> contracts();
}
