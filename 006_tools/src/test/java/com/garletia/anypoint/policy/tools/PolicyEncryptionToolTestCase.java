/*
 * End-to-end tests of the encryption tool's command line. Arguments go through ModelParserFactory
 * to a model whose process() does the work. Property mode prints its result to standard output,
 * which the tests capture, while policy mode reads one file and writes another. Round trips must
 * give back the input, and bad arguments must fail with the exact InvalidArgumentsToolException
 * message.
 */
package com.garletia.anypoint.policy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.anypoint.policy.tools.validators.InvalidArgumentsToolException;
import com.garletia.anypoint.policy.tools.validators.ModelParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolicyEncryptionToolTestCase {

  /**
   * Exactly 16 characters, the only key length the tool accepts.
   */
  private static final String KEY = "0123456789abcdef";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private void run(String... args) throws Exception {
    new ModelParserFactory().getModelParser(args).getModel().process();
  }

  /**
   * System.out is restored in finally, even if the run fails, and trim drops the trailing line
   * break.
   */
  private String runAndCapture(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true, "UTF-8"));
    try {
      run(args);
    } finally {
      System.setOut(out);
    }
    return captured.toString("UTF-8").trim();
  }

  private String errorOf(String... args) {
    return assertThrows(InvalidArgumentsToolException.class, () -> run(args)).getMessage();
  }

  @Test
  public void propertyRoundTrip() throws Exception {
    String encrypted = runAndCapture("property", "encrypt", KEY, "hello world");
    // The encrypted text differs from the input and decrypts back to it.
    assertNotEquals("hello world", encrypted);
    assertEquals("hello world", runAndCapture("property", "decrypt", KEY, encrypted));
  }

  @Test
  public void policyFileRoundTrip() throws Exception {
    File in = folder.newFile("in.xml");
    File encrypted = new File(folder.getRoot(), "out.enc");
    File back = new File(folder.getRoot(), "back.xml");
    FileUtils.writeStringToFile(in, "<policy id=\"1\">\n  <secret/>\n</policy>\n", "UTF-8");
    run("policy", "encrypt", KEY, in.getPath(), encrypted.getPath());
    // The encrypted file must not show the plain text.
    assertTrue(!FileUtils.readFileToString(encrypted, "UTF-8").contains("policy"));
    run("policy", "decrypt", KEY, encrypted.getPath(), back.getPath());
    // Compares bytes, so the line breaks must survive the round trip.
    assertTrue(FileUtils.contentEquals(in, back));
  }

  @Test
  public void argumentErrors() {
    assertEquals("Unrecognized mode value 'file', possible values are 'policy' and 'property'.",
                 errorOf("file", "encrypt", KEY, "v"));
    // Mode words are case-sensitive.
    assertEquals("Invalid encryption mode 'Encrypt', possible values are 'encrypt' and 'decrypt'.",
                 errorOf("property", "Encrypt", KEY, "v"));
    // A 15-character key is rejected before anything is encrypted.
    assertEquals("Encryption key '0123456789abcde' is invalid, it must be 16 characters long.",
                 errorOf("property", "encrypt", "0123456789abcde", "v"));
    // Policy mode needs both an input and an output path; property mode takes exactly one value.
    assertTrue(errorOf("policy", "encrypt", KEY, "in.xml").startsWith("Wrong amount of arguments."));
    assertTrue(errorOf("property", "encrypt", KEY, "v", "extra").startsWith("Wrong amount of arguments."));
    // With no arguments at all, the error carries the usage text.
    assertTrue(errorOf().startsWith("Usage:\n\tjava -jar gateway-encryption-tool.jar policy"));
  }

}
