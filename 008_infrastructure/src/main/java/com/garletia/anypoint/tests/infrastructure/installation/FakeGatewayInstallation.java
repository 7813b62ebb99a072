/*
 * JUnit rule around a single fake gateway server. Builder.build() prepares the configuration and
 * builds the one server. before() installs domains and applications, starts the server and checks
 * that each application deployed; after() undoes the configuration, stops the server and deletes
 * its home folder. boot() and shutdown() run the same steps outside a rule, and restart() swaps in
 * a freshly built server from the same Builder.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.mule.runtime.api.exception.MuleException;

/**
 * Wrapper for the standalone version. It should follow all the required steps in order to make it work.
 * </p>
 * Applications/domains should be installed on that {@link FakeGatewayServer} server.
 * </p>
 * When terminating, it should start tearing down the {@link FakeGatewayServer} server.
 */
public class FakeGatewayInstallation extends ExternalResource implements Installation<FakeGatewayInstallation> {

  private Builder builder;
  private List<Artifact> applications;
  /**
   * Final, so restart keeps the original domains and configuration even though build() creates a
   * new configuration.
   */
  private final List<Artifact> domains;
  private final FakeGatewayInstallationConfiguration configuration;
  private FakeGatewayServer muleServer;

  public FakeGatewayInstallation(FakeGatewayServer muleServer,
                                 List<Artifact> applications,
                                 List<Artifact> domains,
                                 FakeGatewayInstallationConfiguration configuration,
                                 Builder builder) {
    this.muleServer = muleServer;
    this.applications = applications;
    this.domains = domains;
    this.configuration = configuration;
    this.builder = builder;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  protected void before() throws Throwable {
    try {
      muleServer.installDomains(domains);
      muleServer.installApplications(applications);
      spinUpServer();
    } catch (Throwable t) {
      // JUnit does not call after() when before() throws, so cleanup runs here before rethrowing.
      after();
      throw t;
    }
  }

  @Override
  protected void after() {
    configuration.after();
    if (muleServer != null) {
      try {
        muleServer.stop();
      } catch (MuleException e) {
        // A failed stop is rethrown unchecked, but the finally block still deletes the home
        // folder.
        throw new RuntimeException("Error trying to stop Fake Mule Server", e);
      } finally {
        FileUtils.deleteQuietly(muleServer.getMuleHome());
      }
    }
  }

  public FakeGatewayServer getServer() {
    return muleServer;
  }

  public FakeGatewayInstallation boot() throws Throwable {
    before();
    return this;
  }

  public void shutdown() {
    after();
  }

  @Override
  public FakeGatewayInstallation restart() {
    try {
      muleServer.stop();
      // Only the server, applications and builder are copied from the new installation.
      replicate(builder.build());
      spinUpServer();
    } catch (Exception error) {
      Assert.fail(restartMessage(error));
    }
    return this;
  }

  @Override
  public FakeGatewayInstallation removePoliciesAndContext() {
    muleServer.removeAllPoliciesAndContext();
    return this;
  }

  public FakeGatewayInstallation updateHdpRegistry(String source) {
    // The one-argument form uses the same value as both source and target.
    return updateHdpRegistry(source, source);
  }

  public FakeGatewayInstallation updateHdpRegistry(String source, String target) {
    muleServer.updateHdpRegistry(source, target);
    return this;
  }

  private String restartMessage(Exception onError) {
    return "Failed to restart Standalone Installation, reason: " + onError.getMessage();
  }

  private void replicate(FakeGatewayInstallation newInstallation) {
    muleServer = newInstallation.muleServer;
    applications = newInstallation.applications;
    builder = newInstallation.builder;
  }

  private void spinUpServer() throws IOException, MuleException {
    muleServer.start();
    applications.forEach(app -> muleServer.assertDeploymentSuccess(app.getName()));
  }

  public static class Builder extends AbstractInstallationBuilder<Builder> {

    Builder() {
      // One node in one group, so serverBuilders.get(0) in build() is the only server builder.
      super(1, 1);
    }

    @Override
    public FakeGatewayInstallation build() {
      final FakeGatewayInstallationConfiguration configuration =
          new FakeGatewayInstallationConfiguration(gatewayMode, encrypted, encryptionKey, gateKeeperMode,
                                                   onApiDeleted);
      configuration.before();
      FakeGatewayServer muleServer = serverBuilders.get(0).build();

      return new FakeGatewayInstallation(muleServer, applications, domains, configuration, this);
    }

    @Override
    public Builder withDynamicPort(ClusterDynamicPort dynamicPort) {
      // Dynamic ports are for clusters only; on the standalone builder this method always throws.
      throw new IllegalStateException("Method available only for Cluster");
    }
  }
}
