/*
 * Chooses the argument parser from the first argument, which selects policy-file or
 * single-property processing. The chosen parser checks the remaining arguments later.
 */
package com.garletia.anypoint.policy.tools.validators;

/**
 * Encryption tool factory of parsers of command line arguments
 */
public class ModelParserFactory {

  public ModelParser getModelParser(String[] args) throws InvalidArgumentsToolException {
    if (args.length >= 1) {
      if (args[0].equals(PolicyModelParser.POLICY))
        return new PolicyModelParser(args);
      else if (args[0].equals(PropertyModelParser.PROPERTY)) {
        return new PropertyModelParser(args);
      } else {
        // The comparison is case-sensitive, so an argument such as "Policy" ends up here.
        throw new InvalidArgumentsToolException(
                                                String.format("Unrecognized mode value '%s', possible values are '%s' and '%s'.",
                                                              args[0], PolicyModelParser.POLICY, PropertyModelParser.PROPERTY));
      }
    } else {
      // Reached only when there are no arguments; the message shows the usage lines of both
      // parsers.
      throw new InvalidArgumentsToolException(String.format("Usage:\n\t%s\nor:\n\t%s", PolicyModelParser.usage(),
                                                            PropertyModelParser.usage()));
    }
  }
}
