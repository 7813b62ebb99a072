/*
 * Encrypts one string per call with the key given at construction, building a new
 * GatewayAesEncrypter on every call.
 */
package com.garletia.anypoint.policy.tools.processors;

import com.garletia.anypoint.tools.encrypt.GatewayAesEncrypter;

/**
 * Transformer for the encryption task.
 */
public class EncrypterTransformer implements Transformer {

  private final String key;

  public EncrypterTransformer(String key) {
    this.key = key;
  }

  @Override
  public String transform(String inputValue) {
    return new GatewayAesEncrypter(key).encrypt(inputValue);
  }

}
