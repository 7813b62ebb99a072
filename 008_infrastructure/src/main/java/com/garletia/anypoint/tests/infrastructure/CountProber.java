package com.garletia.anypoint.tests.infrastructure;

import com.garletia.anypoint.tests.DescriptiveProbe;

/**
 * Runs a block of assertions until it passes, at most a given number of times.
 */
public class CountProber {

  private static final int DEFAULT_POLL_DELAY_MILLIS = 100;

  public static void descriptiveCountProber(int times, Runnable assertion) {
    descriptiveCountProber(times, DEFAULT_POLL_DELAY_MILLIS, assertion);
  }

  /**
   * @throws AssertionError with the last failure's message once the block failed the given number of times
   */
  public static void descriptiveCountProber(int times, int pollDelayMillis, Runnable assertion) {
    DescriptiveProbe probe = new DescriptiveProbe(assertion);
    for (int attempt = 1; !probe.isSatisfied(); attempt++) {
      if (attempt >= times) {
        throw new AssertionError(probe.describeFailure());
      }
      try {
        Thread.sleep(pollDelayMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError(probe.describeFailure());
      }
    }
  }
}
