/*
 * Transforms a whole file in one step. The input file is read into a single string, passed to the
 * encrypt or decrypt transformer as one value, and the result is written to the output file.
 */
package com.garletia.anypoint.policy.tools.processors;

import com.garletia.anypoint.policy.tools.validators.InvalidArgumentsToolException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PolicyProcessor extends EncryptionProcessor {

  private final File inputFile, outputFile;

  public PolicyProcessor(String mode, String key, String inputFile, String outputFile)
      throws InvalidArgumentsToolException {
    super(mode, key);
    this.inputFile = new File(inputFile);
    this.outputFile = new File(outputFile);
  }

  @Override
  public void process() throws IOException {
    FileUtils.writeStringToFile(outputFile, transformString(FileUtils.readFileToString(inputFile)));
  }
}
