// Stand-in for the gateway runtime's client whose secret is kept hashed with the named algorithm.
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.client.Client;

public class HashedClient extends Client {

  public HashedClient(String id, String secret, String name, String algorithm) {
    super(id, secret, name);
  }
}
