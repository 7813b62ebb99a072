// Stand-in for the gateway runtime's tracking states of an API that is not tracked.
package com.garletia.mule.runtime.gw.model;

public class NoTrackingInfo {

  public static TrackingInfo untracked() {
    throw new UnsupportedOperationException("The gateway runtime's tracking is not here");
  }

  public static TrackingInfo trackingFailed() {
    throw new UnsupportedOperationException("The gateway runtime's tracking is not here");
  }
}
