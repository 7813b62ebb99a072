package com.garletia.anypoint.policy.tools;

import com.garletia.anypoint.policy.tools.validators.InvalidArgumentsToolException;
import com.garletia.anypoint.policy.tools.validators.ModelParserFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Tool to encrypt and decrypt properties Strings. The properties are either contained in policy files or plain strings.
 */
public class PolicyEncryptionTool {

  /**
   * Any argument or transformation failure prints one line to stderr and exits with status 1.
   * Success leaves the default status.
   */
  public static void main(String[] args) {
    try {
      // Arguments are fully parsed and validated before process() runs, so bad arguments never
      // read or write anything.
      new ModelParserFactory().getModelParser(args).getModel().process();
    } catch (InvalidArgumentsToolException e) {
      System.err.println(String.format("There was an error processing the arguments. %s", e.getMessage()));
      System.exit(1);
    } catch (IOException | GeneralSecurityException e) {
      System.err.println("Transformation failed, cause: " + e.getMessage() + ".");
      System.exit(1);
    }
  }

}
