package com.garletia.anypoint.tools.encrypt;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encrypter of property values and policy files. The 16 characters of the key are the 128-bit AES key. A random IV
 * is written before the cipher text and the whole is Base64 encoded, so the result can stand in a property or a file.
 */
public class GatewayAesEncrypter {

  static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

  static final int IV_LENGTH = 16;

  private final SecretKeySpec key;

  public GatewayAesEncrypter(String key) {
    this.key = secretKey(key);
  }

  static SecretKeySpec secretKey(String key) {
    return new SecretKeySpec(key.getBytes(UTF_8), "AES");
  }

  public String encrypt(String value) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
      byte[] ivAndEncrypted = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
      System.arraycopy(encrypted, 0, ivAndEncrypted, IV_LENGTH, encrypted.length);
      return Base64.getEncoder().encodeToString(ivAndEncrypted);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("The value could not be encrypted: " + e.getMessage(), e);
    }
  }

}
