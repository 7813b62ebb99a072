/*
 * Maps one input string to its encrypted or decrypted form.
 */
package com.garletia.anypoint.policy.tools.processors;

public interface Transformer {

  String transform(String inputValue);

}
