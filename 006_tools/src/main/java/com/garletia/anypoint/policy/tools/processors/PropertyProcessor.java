/*
 * Transforms one value taken from the command line with the chosen transformer and prints the
 * result to standard output.
 */
package com.garletia.anypoint.policy.tools.processors;

import com.garletia.anypoint.policy.tools.validators.InvalidArgumentsToolException;

/**
 * Property processor
 */
public class PropertyProcessor extends EncryptionProcessor {

  private final String inputValue;

  public PropertyProcessor(String mode, String key, String inputValue) throws InvalidArgumentsToolException {
    super(mode, key);
    this.inputValue = inputValue;
  }

  @Override
  public void process() {
    System.out.println(transformString(inputValue));
  }

}
