/*
 * Starts an embedded Hazelcast member on loopback for the duration of a test and shuts it down
 * afterwards; cluster-related system properties are visible only while the instance is being
 * created.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import org.junit.rules.ExternalResource;

public class HazelcastServer extends ExternalResource {

  private HazelcastInstance hazelcastServer;

  @Override
  protected void before() throws Throwable {
    try {
      // These properties exist only while the member starts; the finally block removes them even
      // if newHazelcastInstance throws.
      System.setProperty("mule.cluster.clientmode", "true");
      System.setProperty("mule.cluster.nodes", "127.0.0.1");
      System.setProperty("mule.clusterNodeId", "hazelcastserver");

      Config config = new Config("hazelcastserver");
      config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
      config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
      hazelcastServer = Hazelcast.newHazelcastInstance(config);
    } finally {
      System.clearProperty("mule.cluster.clientmode");
      System.clearProperty("mule.cluster.nodes");
      System.clearProperty("mule.clusterNodeId");
    }
  }

  @Override
  protected void after() {
    // The null check turns after() into a no-op if before() failed or if after() has already run.
    if (hazelcastServer != null) {
      hazelcastServer.shutdown();
      hazelcastServer = null;
    }
  }
}
