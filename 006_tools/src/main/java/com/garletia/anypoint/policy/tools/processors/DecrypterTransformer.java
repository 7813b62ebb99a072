/*
 * Decrypts one string per call with the key given at construction, building a new
 * GatewayAesDecrypter on every call.
 */
package com.garletia.anypoint.policy.tools.processors;

import com.garletia.anypoint.tools.encrypt.GatewayAesDecrypter;

/**
 * Transformer for the decryption task.
 */
public class DecrypterTransformer implements Transformer {

  private final String key;

  public DecrypterTransformer(String key) {
    this.key = key;
  }

  @Override
  public String transform(String inputValue) {
    return new GatewayAesDecrypter(key).decrypt(inputValue);
  }

}
