/*
 * Checks that the policy command has exactly five arguments and maps them by position onto a
 * PolicyProcessor as mode, key, input file and output file.
 */
package com.garletia.anypoint.policy.tools.validators;

import com.garletia.anypoint.policy.tools.processors.EncryptionProcessor;
import com.garletia.anypoint.policy.tools.processors.PolicyProcessor;
import com.garletia.anypoint.policy.tools.processors.Processor;

/**
 * Command line arguments parser for the policy file processing.
 */
public class PolicyModelParser implements ModelParser {

  final static String POLICY = "policy";

  private String[] args;

  PolicyModelParser(String[] args) {
    this.args = args;
  }

  @Override
  public Processor getModel() throws InvalidArgumentsToolException {
    // The count includes the leading "policy" word, so "policy encrypt <key> in out" gives exactly
    // five.
    if (args.length != 5) {
      throw new InvalidArgumentsToolException("Wrong amount of arguments. Usage:\n\t" + usage());
    } else {
      return new PolicyProcessor(args[1], args[2], args[3], args[4]);
    }
  }

  /**
   * The factory also uses this method for its message when no arguments are given.
   */
  public static String usage() {
    return String.format("java -jar gateway-encryption-tool.jar %s <%s|%s> <key> <input_policy_file> <output_policy_file>",
                         POLICY, EncryptionProcessor.ENCRYPT, EncryptionProcessor.DECRYPT);
  }
}
