// Stand-in for the gateway runtime's builder of the runtime host's encrypter; that encryption is not here.
package com.garletia.mule.runtime.gw.internal.encryption;

import org.mule.encryption.Encrypter;

public class GatewayEncrypterBuilder {

  public GatewayEncrypterBuilder key(String key) {
    return this;
  }

  public GatewayEncrypterBuilder algorithm(String algorithm) {
    return this;
  }

  public GatewayEncrypterBuilder transformation(String transformation) {
    return this;
  }

  public Encrypter build() {
    throw new UnsupportedOperationException("The runtime host's encryption is not here");
  }
}
