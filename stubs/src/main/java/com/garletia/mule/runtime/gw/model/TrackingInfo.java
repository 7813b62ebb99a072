// Stand-in for the gateway runtime's tracking state of an API against the platform.
package com.garletia.mule.runtime.gw.model;

public interface TrackingInfo {

  String getApiEntityTag();

  String getContractsEntityTag();

  String getInstanceName();

  String getExchangeAssetName();

  String getVersion();

  boolean isFailedTracking();

  boolean isTracked();
}
