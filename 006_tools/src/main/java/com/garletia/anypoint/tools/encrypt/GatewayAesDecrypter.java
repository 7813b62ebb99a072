/*
 * Reverses GatewayAesEncrypter with the same key. It Base64-decodes the value, takes the first
 * IV_LENGTH bytes as the CBC IV and decrypts the rest, then reads the plain bytes as UTF-8. Cipher
 * failures become IllegalArgumentException, with the original exception kept as the cause.
 */
package com.garletia.anypoint.tools.encrypt;

import static com.garletia.anypoint.tools.encrypt.GatewayAesEncrypter.IV_LENGTH;
import static com.garletia.anypoint.tools.encrypt.GatewayAesEncrypter.TRANSFORMATION;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives back the original text of a value written by {@link GatewayAesEncrypter} with the same key.
 */
public class GatewayAesDecrypter {

  private final SecretKeySpec key;

  public GatewayAesDecrypter(String key) {
    this.key = GatewayAesEncrypter.secretKey(key);
  }

  public String decrypt(String value) {
    try {
      byte[] ivAndEncrypted = Base64.getDecoder().decode(value);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivAndEncrypted, 0, IV_LENGTH));
      // For a decoded length of 48 bytes, the first 16 are the IV and the cipher text is bytes 16
      // to 47.
      return new String(cipher.doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH), UTF_8);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("The value could not be decrypted: " + e.getMessage(), e);
    }
  }

}
