// Stand-in for the gateway runtime's builder of the runtime host's encrypter; that encryption is not here.
package com.garletia.mule.runtime.gw.internal.encryption;

import org.mule.encryption.Encrypter;

public class GatewayEncrypterBuilder {

  private String key;
  private String algorithm;
  private String transformation;

  public GatewayEncrypterBuilder key(String key) {
    this.key = key;
    return this;
  }

  public GatewayEncrypterBuilder algorithm(String algorithm) {
    this.algorithm = algorithm;
    return this;
  }

  public GatewayEncrypterBuilder transformation(String transformation) {
    this.transformation = transformation;
    return this;
  }

  public Encrypter build() {
    throw new UnsupportedOperationException("The runtime host's encryption is not here");
  }
}
