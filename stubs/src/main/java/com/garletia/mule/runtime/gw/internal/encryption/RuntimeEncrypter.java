// Stand-in for the gateway runtime's encrypter of stored values.
package com.garletia.mule.runtime.gw.internal.encryption;

public interface RuntimeEncrypter {

  String encrypt(String value);
}
