// Stand-in for the gateway runtime's encrypter over the runtime host's encryption; neither is here.
package com.garletia.mule.runtime.gw.internal.encryption;

import org.mule.encryption.Encrypter;

public class DefaultRuntimeEncrypter implements RuntimeEncrypter {

  public DefaultRuntimeEncrypter(Encrypter encrypter) {
  }

  @Override
  public String encrypt(String value) {
    throw new UnsupportedOperationException("The runtime host's encryption is not here");
  }
}
