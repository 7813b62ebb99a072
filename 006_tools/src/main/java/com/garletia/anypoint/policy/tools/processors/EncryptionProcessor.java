/*
 * Validates the mode and key shared by both processors and picks the transformer once, in the
 * constructor. Subclasses apply that transformer through transformString. Invalid input fails
 * construction with InvalidArgumentsToolException, so no processor is ever built with a bad mode
 * or key.
 */
package com.garletia.anypoint.policy.tools.processors;

import com.garletia.anypoint.policy.tools.validators.InvalidArgumentsToolException;

/**
 * Parent processor that takes care of setting the correct transformation.
 */
public abstract class EncryptionProcessor implements Processor {

  public static String ENCRYPT = "encrypt";

  public static String DECRYPT = "decrypt";

  private final Transformer transformer;

  public EncryptionProcessor(String mode, String key) throws InvalidArgumentsToolException {
    if (!mode.equals(ENCRYPT) && !(mode.equals(DECRYPT))) {
      throw new InvalidArgumentsToolException(
                                              String.format("Invalid encryption mode '%s', possible values are '%s' and '%s'.",
                                                            mode, ENCRYPT, DECRYPT));
    }
    // Length is counted in Java chars, so a 16-character key such as "0123456789abcdef" passes and
    // a 15-character one is rejected.
    if (!(key.length() == 16)) {
      throw new InvalidArgumentsToolException(String.format("Encryption key '%s' is invalid, it must be 16 characters long.",
                                                            key));
    }
    transformer = mode.equals(ENCRYPT) ? new EncrypterTransformer(key) : new DecrypterTransformer(key);
  }

  protected String transformString(String inputValue) {
    return transformer.transform(inputValue);
  }

}
