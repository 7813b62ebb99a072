// Stand-in for the gateway runtime's API tracking service: the APIs tracked against the platform, and those that failed.
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.model.Api;

import java.util.List;

public interface ApiTrackingService {

  List<Api> getTrackedApis();

  List<Api> getTrackedApisRequiringContracts();

  List<Api> getFailedTrackingApis();
}
