/*
 * Checks that the property command has exactly four arguments and passes mode, key and value by
 * position to a PropertyProcessor, which validates the mode and key.
 */
package com.garletia.anypoint.policy.tools.validators;

import com.garletia.anypoint.policy.tools.processors.EncryptionProcessor;
import com.garletia.anypoint.policy.tools.processors.Processor;
import com.garletia.anypoint.policy.tools.processors.PropertyProcessor;

/**
 * Command line arguments parser for the properties.
 */
public class PropertyModelParser implements ModelParser {

  static String PROPERTY = "property";

  private String[] args;

  PropertyModelParser(String[] args) {
    this.args = args;
  }

  @Override
  public Processor getModel() throws InvalidArgumentsToolException {
    // The count includes the leading "property" word, so "property decrypt <key> <value>" gives
    // four. A value containing spaces must be quoted to stay one argument.
    if (args.length != 4) {
      throw new InvalidArgumentsToolException("Wrong amount of arguments. Usage:\n\t" + usage());
    } else {
      return new PropertyProcessor(args[1], args[2], args[3]);
    }
  }

  public static String usage() {
    return String.format("java -jar gateway-encryption-tool.jar %s <%s|%s> <key> <input_value>", PROPERTY,
                         EncryptionProcessor.ENCRYPT, EncryptionProcessor.DECRYPT);
  }

}
