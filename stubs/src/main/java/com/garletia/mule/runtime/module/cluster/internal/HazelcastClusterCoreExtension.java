// Stand-in for the host's Hazelcast cluster extension: the cluster it would join when the host starts it; the stand-in joins none.
package com.garletia.mule.runtime.module.cluster.internal;

import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

public class HazelcastClusterCoreExtension implements ClusterCoreExtension {

  private ClusterManager clusterManager;
  private HazelcastManager hazelcastManager;

  @Override
  public ClusterManager getClusterManager() {
    return clusterManager;
  }

  public HazelcastManager getHazelcastManager() {
    return hazelcastManager;
  }
}
