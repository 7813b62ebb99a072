// Stand-in for the host's cluster manager: the nodes of a cluster.
package com.garletia.mule.runtime.module.cluster.api;

public interface ClusterManager {

  int size();
}
