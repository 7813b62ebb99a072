// Stand-in for the runtime host's base test case.
package org.mule.tck.junit4;

public abstract class AbstractMuleTestCase {

  private static final int DEFAULT_TEST_TIMEOUT_SECS = 60;

  public int getTestTimeoutSecs() {
    return DEFAULT_TEST_TIMEOUT_SECS;
  }
}
