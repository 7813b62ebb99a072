/*
 * JUnit rule that runs several fake gateway servers in one JVM as a cluster. A Builder holds the
 * per-node server builders. The rule's before() builds the servers from them, then starts the
 * nodes one at a time, each with its own mule.home and node id under shared cluster system
 * properties. It deploys the applications on each node and polls until cluster membership matches
 * the server count. after() reverses this and deletes each node's home folder. restart() stops the
 * nodes, rebuilds state from the same Builder and starts fresh servers; whileNodeIsStopped runs
 * code with one node down and then restarts them all.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServerBuilder;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.mule.runtime.api.exception.MuleException;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for having a {@link FakeGatewayServer} cluster, given a size. It should follow all the steps in order to
 * setup the servers.
 * </p>
 * Applications should be installed on all the servers.
 * </p>
 * When terminating, it should start tearing down all servers.
 */
public class FakeGatewayClusterInstallation extends ExternalResource implements Installation<FakeGatewayClusterInstallation> {

  /**
   * Node count used by builder() and builder(numberOfGroups), which take no size.
   */
  private static final int DEFAULT_NODES = 2;
  private static final Logger LOGGER = LoggerFactory.getLogger(FakeGatewayClusterInstallation.class);

  /**
   * Empty until before() builds the servers; calling getNode before that throws
   * IndexOutOfBoundsException.
   */
  private List<FakeGatewayServer> servers = new ArrayList<>();
  private List<Artifact> applications = new ArrayList<>();
  private ClusterDynamicPort dynamicPort;
  private ClusterSystemProperties clusterSystemProperties;
  private FakeGatewayInstallationConfiguration configuration;
  private boolean clientMode;
  private int numberOfGroups = 1;
  private Builder builder;

  public FakeGatewayClusterInstallation(List<Artifact> applications, ClusterDynamicPort dynamicPort, FakeGatewayInstallationConfiguration configuration, boolean clientMode, int numberOfGroups, Builder builder) {
    updateState(servers, applications, dynamicPort, configuration, clientMode, numberOfGroups, builder);
  }

  public static Builder builder() {
    return new Builder(DEFAULT_NODES, 1);
  }

  public static Builder withSize(int size) {
    return new Builder(size, 1);
  }

  public static Builder builder(int numberOfGroups) {
    return new Builder(DEFAULT_NODES, numberOfGroups);
  }

  @Override
  protected void before() throws Throwable {
    // Servers are built here rather than in build(), so each start uses fresh server instances.
    servers = builder.buildServers();
    configuration.before();
    try {
      spinUpServers();
    } catch (Throwable t) {
      // JUnit does not call after() when before() throws, so whatever already started is torn down
      // here before rethrowing.
      after();
      throw t;
    }
  }

  @Override
  protected void after() {
    configuration.after();
    clusterSystemProperties.after();
    // dynamicPort is set only when withDynamicPort was called on the builder.
    if (dynamicPort != null) {
      dynamicPort.dispose();
    }
    // Each stop swallows its own error, so a failing node does not stop the other nodes' folders
    // from being deleted.
    servers.forEach(server -> {
      stopQuietly(server);
      FileUtils.deleteQuietly(server.getMuleHome());
    });
  }

  @Override
  public FakeGatewayClusterInstallation restart() {
    try {
      for (FakeGatewayServer server : servers) {
        stopQuietly(server);
      }
      if (dynamicPort != null) {
        dynamicPort.dispose();
      }
      // build() creates a new installation from the same settings and already runs its
      // configuration's before(). replicate copies that state here, and new servers then replace
      // the stopped ones.
      replicate(builder.build());
      servers = builder.buildServers();
      spinUpServers();
    } catch (Exception error) {
      error.printStackTrace();
      // Any failure becomes a test failure through AssertionError, so callers need no throws
      // clause.
      Assert.fail(restartMessage(error));
    }
    return this;
  }

  /**
   * @return return the {@link FakeGatewayServer} for the ith node on the cluster
   */
  public FakeGatewayServer getNode(int i) {
    // Index follows server builder order: in a two-node cluster, indexes 0 and 1 are the nodes
    // started with node ids 1 and 2.
    return servers.get(i);
  }

  private void startClusterNodes(int nodeIdSeed, List<FakeGatewayServer> servers) throws Exception {
    int i = nodeIdSeed;
    for (FakeGatewayServer server : servers) {
      // mule.clusterId is JVM-wide, so it is set just before each server starts; this lets nodes
      // from different groups join different clusters.
      System.setProperty("mule.clusterId", server.getClusterId());
      // Node ids count up from the seed: with seed 1 and three servers, the nodes get ids 1, 2 and
      // 3.
      startNode(server, i++);
    }
  }

  private void startNode(FakeGatewayServer server, int nodeId) throws IOException, MuleException {
    // Also JVM-wide, which is why nodes are started one at a time.
    System.setProperty("mule.home", server.getMuleHome().getAbsolutePath());
    clusterSystemProperties.updateClusterNodeIdProperty(String.valueOf(nodeId));
    if (dynamicPort != null) {
      dynamicPort.createPortForServer(server);
    }
    server.installApplications(applications);
    server.start();
    // Each application's deployment is checked on this node before the next node starts.
    applications.forEach(app -> server.assertDeploymentSuccess(app.getName()));
  }

  private void stopQuietly(FakeGatewayServer server) {
    try {
      server.stop();
    } catch (Throwable e) {
      // Only the message is logged and the error is swallowed, so teardown and restart carry on.
      LOGGER.error("Stop failed, reason: " + e.getMessage());
    }
  }

  public FakeGatewayClusterInstallation whileNodeIsStopped(int ithNode, Runnable closure) {
    try {
      stopQuietly(getNode(ithNode));
      closure.run();
    } catch (Exception e) {
      Assert.fail("Closure execution failed: " + temporalStopMessage(e));
      return this;
    } finally {
      // Runs whether or not the closure failed, and brings every node, including the stopped one,
      // back up.
      restart();
    }
    return this;
  }

  @Override
  public FakeGatewayClusterInstallation removePoliciesAndContext() {
    servers.forEach(FakeGatewayServer::removeAllPoliciesAndContext);
    return this;
  }

  private void spinUpServers() throws Exception {
    spinUpServers(1, servers);
  }

  private void spinUpServers(int nodeIdSeed, List<FakeGatewayServer> servers) throws Exception {
    // Resets the properties, including a new random cluster id, before startClusterNodes
    // overwrites the cluster id and node id for each node.
    clusterSystemProperties.before();
    startClusterNodes(nodeIdSeed, servers);
    assertClusterStarted();
  }

  private void replicate(FakeGatewayClusterInstallation newInstallation) {
    // Copies every field of the new installation, including its builder, which is this same
    // builder because build() passes itself.
    updateState(newInstallation.servers,
                newInstallation.applications,
                newInstallation.dynamicPort,
                newInstallation.configuration,
                newInstallation.clientMode,
                newInstallation.numberOfGroups,
                newInstallation.builder);
  }

  private void updateState(List<FakeGatewayServer> servers, List<Artifact> applications, ClusterDynamicPort dynamicPort, FakeGatewayInstallationConfiguration configuration, boolean clientMode, int numberOfGroups, Builder builder) {
    this.servers = servers;
    this.dynamicPort = dynamicPort;
    this.applications = applications;
    this.clientMode = clientMode;
    this.configuration = configuration;
    // Rebuilt on every state update. Sized by the nodes the builder makes: the servers passed in are
    // still the empty list here, because they are only built when the rule starts.
    this.clusterSystemProperties = new ClusterSystemProperties(builder.serverBuilders.size(), clientMode);
    this.numberOfGroups = numberOfGroups;
    this.builder = builder;
  }
  private String temporalStopMessage(Exception onError) {
    return "Failed to temporarily stop a server in Cluster Installation, reason: " + onError.getMessage();
  }

  private String restartMessage(Throwable onError) {
    return "Failed to restart servers in Cluster Installation, reason: " + onError.getMessage();
  }

  private void assertClusterStarted() {
    new PollingProber().check(new Probe() {

      @Override
      public boolean isSatisfied() {
        // In client mode the probe passes at once. Otherwise node 0's cluster manager must report
        // as many members as there are servers (for example 2 at the default size), and
        // PollingProber re-checks until that holds or it times out.
        if (!clientMode) {
          final FakeGatewayServer someServer = servers.get(0);
          final ClusterCoreExtension clusterCoreExtension = someServer.getCoreExtension(ClusterCoreExtension.class);
          ClusterManager clusterManager = clusterCoreExtension.getClusterManager();
          return clusterManager.size() == servers.size();
        } else {
          return true;
        }
      }

      @Override
      public String describeFailure() {
        return "cluster was not created successfully";
      }
    });
  }

  public static class Builder extends AbstractInstallationBuilder<Builder> {

    Builder(int size, int numberOfGroups) {
      super(size, numberOfGroups);
    }

    @Override
    public FakeGatewayClusterInstallation build() {
      // The cluster configuration always turns encrypted properties off and passes no encryption
      // key, whatever the builder holds.
      FakeGatewayInstallationConfiguration configuration =
          new FakeGatewayInstallationConfiguration(gatewayMode, false, null, gateKeeperMode, jdbcStoreConfiguration, onApiDeleted);
      configuration.before();

      // numberOfGroups is passed as 1; the groups themselves already exist in serverBuilders.
      return new FakeGatewayClusterInstallation(applications, dynamicPort, configuration, clientModeEnabled, 1, this);
    }

    private List<FakeGatewayServer> buildServers() {
      // One server per server builder, in the same order.
      return serverBuilders.stream().map(FakeGatewayServerBuilder::build).collect(Collectors.toList());
    }
  }
}
