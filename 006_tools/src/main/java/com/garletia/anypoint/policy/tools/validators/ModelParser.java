package com.garletia.anypoint.policy.tools.validators;

import com.garletia.anypoint.policy.tools.processors.Processor;

/**
 * Model command line parser interface
 */
public interface ModelParser {

  /**
   * Checks the argument count and builds the processor. No transformation happens yet.
   */
  Processor getModel() throws InvalidArgumentsToolException;

}
