/*
 * Runs real installations against a temporary Maven local repository. installServices writes
 * minimal service archives and the pom that lists them. Two tests then boot a single server and a
 * two-node cluster with a test application, checking deployment, cluster membership and that each
 * home is deleted at the end. The third leaves one service out and expects the server build to
 * fail. maven.repo.local is pointed at the temporary folder in @Before and put back in @After, so
 * later tests see the value it had before.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;

import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServerBuilder;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mule.runtime.core.api.config.MuleManifest;

public class FakeGatewayInstallationTestCase {

  private static final String APP = "hello-app";
  /**
   * Group and artifact pairs of the five services; the last pair is the one the third test leaves
   * out.
   */
  private static final String[][] SERVICES = {{"org.mule.services", "mule-service-scheduler"},
      {"com.garletia.services", "mule-service-weave-ee"}, {"com.garletia.mule.services", "mule-service-http-ee"},
      {"com.garletia.anypoint", "api-gateway-contract-service"},
      {"com.garletia.anypoint", "api-gateway-events-collector-service"}};

  @Rule
  public TemporaryFolder repository = new TemporaryFolder();

  /**
   * Built for each test instance, in its own temporary directory.
   */
  private final Artifact app = ArtifactProvider.buildTestApplication(APP, "app/mule-config.xml");
  private String previousRepository;

  @Before
  public void useTemporaryRepository() {
    // System.setProperty returns the previous value, or null if there was none, and the restore
    // relies on that.
    previousRepository = System.setProperty("maven.repo.local", repository.getRoot().getPath());
  }

  @After
  public void restoreRepository() {
    // Null means the property was unset before, so it is cleared; passing null to setProperty
    // would throw NullPointerException.
    if (previousRepository == null) {
      System.clearProperty("maven.repo.local");
    } else {
      System.setProperty("maven.repo.local", previousRepository);
    }
  }

  /**
   * Writes the first services as tiny archives, and the tests-infrastructure pom that declares them, into the
   * local repository.
   */
  private void installServices(int count) throws IOException {
    StringBuilder dependencies = new StringBuilder();
    for (int i = 0; i < count; i++) {
      String groupId = SERVICES[i][0];
      String artifactId = SERVICES[i][1];
      // Maven layout with the mule-service classifier: org.mule.services and
      // mule-service-scheduler give
      // org/mule/services/mule-service-scheduler/1.0.0/mule-service-scheduler-1.0.0-mule-service.jar.
      File archive = new File(repository.getRoot(), groupId.replace('.', '/') + "/" + artifactId + "/1.0.0/"
          + artifactId + "-1.0.0-mule-service.jar");
      archive.getParentFile().mkdirs();
      // Each archive holds only a descriptor that names the service.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
        zip.putNextEntry(new ZipEntry("META-INF/mule-artifact/mule-artifact.json"));
        zip.write(("{\"name\": \"" + artifactId + "\"}").getBytes(UTF_8));
      }
      dependencies.append("<dependency><groupId>").append(groupId).append("</groupId><artifactId>").append(artifactId)
          .append("</artifactId><version>1.0.0</version><classifier>mule-service</classifier></dependency>");
    }
    // The pom is written under the running product version reported by MuleManifest.
    String version = MuleManifest.getProductVersion();
    FileUtils.writeStringToFile(new File(repository.getRoot(), "com/garletia/anypoint/api-gateway-tests-infrastructure/"
        + version + "/api-gateway-tests-infrastructure-" + version + ".pom"),
                                "<project><modelVersion>4.0.0</modelVersion><dependencies>" + dependencies
                                    + "</dependencies></project>", UTF_8);
  }

  private static Object deployed(FakeGatewayServer server) {
    // Null while the application is not deployed.
    return server.getDeploymentService().findApplication(APP);
  }

  private static int clusterSize(FakeGatewayServer server) {
    return server.getCoreExtension(ClusterCoreExtension.class).getClusterManager().size();
  }

  @Test
  public void singleInstallationBootsWithTheServicesDeploysAndUndeploysTheApplication() throws Throwable {
    installServices(SERVICES.length);
    FakeGatewayInstallation installation = FakeGatewayInstallation.builder().withApplications(app).build().boot();
    FakeGatewayServer server = installation.getServer();
    // Each service archive is expected unpacked into a directory named after the archive without
    // ".jar".
    assertThat(new File(server.getServicesDir(), "mule-service-http-ee-1.0.0-mule-service/META-INF/mule-artifact")
        .isDirectory(), is(true));
    assertThat(deployed(server), notNullValue());

    server.undeployApplication(APP);
    assertThat(deployed(server), nullValue());
    installation.shutdown();
    // Shutting the installation down deletes the server's home.
    assertThat(server.getMuleHome().exists(), is(false));
  }

  @Test
  public void clusterInstallationDeploysOnEachNodeAndRestartsAStoppedNode() throws Throwable {
    installServices(SERVICES.length);
    FakeGatewayClusterInstallation cluster = FakeGatewayClusterInstallation.builder().withApplications(app).build();
    // An array, because the anonymous Statement cannot assign local variables, and the final
    // assertion needs the nodes after the rule ends.
    FakeGatewayServer[] nodes = new FakeGatewayServer[2];
    // apply wraps the body in the cluster rule, and the assertions inside rely on both nodes being
    // up and deployed; Description.EMPTY is enough here.
    cluster.apply(new Statement() {

      @Override
      public void evaluate() {
        nodes[0] = cluster.getNode(0);
        nodes[1] = cluster.getNode(1);
        assertThat(deployed(nodes[0]), notNullValue());
        assertThat(deployed(nodes[1]), notNullValue());
        assertThat(clusterSize(nodes[0]), is(2));
        // The cluster rule publishes the node count as the mule.clusterSize system property.
        assertThat(System.getProperty("mule.clusterSize"), is("2"));

        // While node 1 is stopped, node 0 sees a cluster of one, and the call returns with the
        // node running again.
        cluster.whileNodeIsStopped(1, () -> assertThat(clusterSize(nodes[0]), is(1)));
        // The nodes are fetched from the cluster again rather than taken from the array.
        assertThat(clusterSize(cluster.getNode(0)), is(2));
        assertThat(deployed(cluster.getNode(1)), notNullValue());
      }
    }, Description.EMPTY).evaluate();
    // Once the rule is done, neither node's home remains.
    assertThat(nodes[0].getMuleHome().exists() || nodes[1].getMuleHome().exists(), is(false));
  }

  @Test
  public void aServiceArchiveLeftOutStopsTheServerBuild() throws IOException {
    // Writes all services but the last, events-collector, into the repository.
    installServices(SERVICES.length - 1);
    try {
      // Only builds the server, with no boot, since the failure happens while its services are
      // resolved.
      new FakeGatewayServerBuilder().withMuleHome(repository.newFolder("home").getPath()).build();
      fail("built without all the runtime's services");
    } catch (RuntimeException e) {
      // The message names the first missing artifact and mule-services-all.
      assertThat(e.getMessage(), is("Dependency api-gateway-events-collector-service not found in mule-services-all"));
    }
  }
}
