// Stand-in for the gateway runtime's cache of API configurations shared by a cluster.
package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;

public interface ApiConfigurationCache {

  void initialise(ApiTrackingService apiTrackingService);
}
