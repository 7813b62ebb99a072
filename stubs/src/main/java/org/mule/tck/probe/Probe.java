// Stand-in for the runtime host's test kit probe: a condition polled until it holds.
package org.mule.tck.probe;

public interface Probe {

  boolean isSatisfied();

  String describeFailure();
}
