// Stand-in for the runtime host's test kit prober: polls a probe until it holds, failing once the time is up.
package org.mule.tck.probe;

public class PollingProber {

  private static final long DEFAULT_TIMEOUT = 10_000;
  private static final long DEFAULT_POLLING_INTERVAL = 100;

  private final long timeoutMillis;
  private final long pollDelayMillis;

  public PollingProber() {
    this(DEFAULT_TIMEOUT, DEFAULT_POLLING_INTERVAL);
  }

  public PollingProber(long timeoutMillis, long pollDelayMillis) {
    this.timeoutMillis = timeoutMillis;
    this.pollDelayMillis = pollDelayMillis;
  }

  /**
   * @throws AssertionError with the probe's description of the failure when it does not hold in time
   */
  public void check(Probe probe) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (!probe.isSatisfied()) {
      if (System.currentTimeMillis() >= deadline) {
        throw new AssertionError(probe.describeFailure());
      }
      try {
        Thread.sleep(pollDelayMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError("Interrupted while polling: " + probe.describeFailure());
      }
    }
  }
}
