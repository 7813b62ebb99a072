// Stand-in for the gateway runtime's API: its key, the application that implements it and its tracking state.
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

import org.mule.runtime.deployment.model.api.application.Application;

public class Api {

  private final ApiKey key;
  private final Application implementation;
  private final TrackingInfo trackingInfo;

  public Api(ApiKey key, Application implementation, TrackingInfo trackingInfo) {
    this.key = key;
    this.implementation = implementation;
    this.trackingInfo = trackingInfo;
  }

  public ApiKey getKey() {
    return key;
  }

  public Application getImplementation() {
    return implementation;
  }

  public TrackingInfo getTrackingInfo() {
    return trackingInfo;
  }
}
