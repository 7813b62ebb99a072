// Stand-in for the runtime host's test kit probe: satisfied when the callable answers true.
package org.mule.tck.probe;

import java.util.concurrent.Callable;

public class JUnitLambdaProbe implements Probe {

  private final Callable<Boolean> probable;
  private final String failureDescription;

  public JUnitLambdaProbe(Callable<Boolean> probable, String failureDescription) {
    this.probable = probable;
    this.failureDescription = failureDescription;
  }

  @Override
  public boolean isSatisfied() {
    try {
      return probable.call();
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String describeFailure() {
    return failureDescription;
  }
}
