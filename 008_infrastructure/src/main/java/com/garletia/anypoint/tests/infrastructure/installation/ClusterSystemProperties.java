/*
 * JUnit rule that sets JVM-wide system properties for a local cluster before a test and clears
 * them afterwards. It sets a random cluster id, the given size, node id 1 and client mode, turns
 * multicast off, and limits networking to the loopback address.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import com.google.common.collect.Lists;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.rules.ExternalResource;

/**
 * Sets the required cluster system properties.
 */
public class ClusterSystemProperties extends ExternalResource {

  private static final String LOCALHOST_IP = "127.0.0.1";
  private final int clusterSize;
  private final boolean clientMode;

  public ClusterSystemProperties(int clusterSize) {
    this(clusterSize, false);
  }

  public ClusterSystemProperties(int clusterSize, boolean clientMode) {
    this.clusterSize = clusterSize;
    this.clientMode = clientMode;
  }

  @Override
  protected void before() throws Exception {
    // A new random cluster id on every before() call, so repeated setups never reuse an id.
    System.setProperty("mule.clusterId", UUID.randomUUID().toString());
    System.setProperty("mule.clusterSize", String.valueOf(clusterSize));
    System.setProperty("mule.cluster.multicastenabled", "false");
    System.setProperty("mule.cluster.networkinterfaces", LOCALHOST_IP);
    // Joining a one-element list gives just the loopback address, so the node list names only this
    // host.
    System.setProperty("mule.cluster.nodes", StringUtils.join(Lists.newArrayList(LOCALHOST_IP), ","));
    System.setProperty("mule.clusterNodeId", "1");
    System.setProperty("mule.cluster.clientmode", String.valueOf(clientMode));
  }

  @Override
  protected void after() {
    System.clearProperty("mule.clusterId");
    System.clearProperty("mule.clusterSize");
    System.clearProperty("mule.cluster.multicastenabled");
    System.clearProperty("mule.cluster.networkinterfaces");
    System.clearProperty("mule.cluster.nodes");
    System.clearProperty("mule.clusterNodeId");
    // after() also clears two client cluster properties that before() never sets, which removes
    // any values left by other code.
    System.clearProperty("mule.cluster.clientclusterid");
    System.clearProperty("mule.cluster.clientclusterpassword");
    System.clearProperty("mule.cluster.clientmode");
  }

  /**
   * Overwrites the node id set by before(). Because all nodes in the JVM read this one property,
   * the cluster installation calls this just before it starts each node.
   */
  public void updateClusterNodeIdProperty(String nodeId) {
    System.setProperty("mule.clusterNodeId", nodeId);
  }
}
