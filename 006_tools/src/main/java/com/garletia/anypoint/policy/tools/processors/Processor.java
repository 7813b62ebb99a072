/*
 * Single action the tool runs once its arguments have been parsed.
 */
package com.garletia.anypoint.policy.tools.processors;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Application processor
 */
public interface Processor {

  void process() throws IOException, GeneralSecurityException;

}
