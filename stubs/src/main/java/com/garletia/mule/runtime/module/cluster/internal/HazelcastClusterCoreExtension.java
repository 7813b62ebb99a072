// Stand-in for the host's Hazelcast cluster extension: a started node joins the cluster that mule.clusterId names and a stopped one leaves it; the cluster is only the started nodes of this JVM, with no Hazelcast instance.
package com.garletia.mule.runtime.module.cluster.internal;

import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HazelcastClusterCoreExtension implements ClusterCoreExtension {

  private static final Set<HazelcastClusterCoreExtension> STARTED_NODES = new CopyOnWriteArraySet<>();

  private String clusterId;
  private HazelcastManager hazelcastManager;
  private final ClusterManager clusterManager =
      () -> (int) STARTED_NODES.stream().filter(node -> Objects.equals(node.clusterId, clusterId)).count();

  @Override
  public void start() {
    clusterId = System.getProperty("mule.clusterId");
    STARTED_NODES.add(this);
  }

  @Override
  public void stop() {
    STARTED_NODES.remove(this);
  }

  @Override
  public ClusterManager getClusterManager() {
    return clusterManager;
  }

  public HazelcastManager getHazelcastManager() {
    return hazelcastManager;
  }
}
