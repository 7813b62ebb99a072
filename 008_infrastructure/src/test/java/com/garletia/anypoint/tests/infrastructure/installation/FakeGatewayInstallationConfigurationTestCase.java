/*
 * Exercises FakeGatewayInstallationConfiguration by calling before and after directly, as a rule
 * would around a test. The first test checks each system property published for an online
 * installation with encryption off, a key and an H2 database, and that after removes exactly those
 * while an unrelated property survives. The second covers offline and encrypted modes. @After
 * clears every published key and base_uri, so a test that fails before calling after does not leak
 * properties into later tests.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallationConfiguration.GatewayMode.OFFLINE;
import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallationConfiguration.GatewayMode.ONLINE;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tita.core.maven.MavenInstallation;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FakeGatewayInstallationConfigurationTestCase {

  /**
   * Every key the configuration may publish; it is used both for cleanup and to check that after
   * removes each one.
   */
  private static final List<String> PUBLISHED = Arrays.asList(
      "mule.classloader.container.jpmsModuleLayer", "muleRuntimeConfig.maven.repositoryLocation",
      "anypoint.platform.gatekeeper", "anypoint.platform.policies.on_api_deleted", "anypoint.platform.client_id",
      "anypoint.platform.client_secret", "anypoint.platform.encryption_key", "mule.cluster.jdbcstoreurl",
      "mule.cluster.jdbcstorequerystrategy", "mule.cluster.jdbcstoredriver", "mule.cluster.jdbcstoreusername",
      "mule.cluster.jdbcstorepassword");

  @After
  public void clearProperties() {
    PUBLISHED.forEach(System::clearProperty);
    System.clearProperty("anypoint.platform.base_uri");
  }

  @Test
  public void publishesItsSettingsAndClearsExactlyThem() {
    // Set outside the configuration to show that after leaves properties it does not own.
    System.setProperty("anypoint.platform.base_uri", "http://localhost/platform");
    // ONLINE with encryption off, an explicit key and an H2 database on port 9123, which is what
    // makes it publish the cluster store properties.
    FakeGatewayInstallationConfiguration configuration =
        new FakeGatewayInstallationConfiguration(ONLINE, false, "0123456789abcdef", GateKeeperConfiguration.Mode.FLEXIBLE,
                                                 new H2DataBase(9123), OnApiDeletedConfiguration.Mode.BLOCK_API);

    configuration.before();
    assertThat(System.getProperty("mule.classloader.container.jpmsModuleLayer"), is("false"));
    assertThat(System.getProperty("muleRuntimeConfig.maven.repositoryLocation"),
               is(MavenInstallation.getMavenLocalRepository().getAbsolutePath()));
    assertThat(System.getProperty("anypoint.platform.gatekeeper"), is("FLEXIBLE"));
    assertThat(System.getProperty("anypoint.platform.policies.on_api_deleted"), is("BLOCK_API"));
    assertThat(System.getProperty("anypoint.platform.client_id") + ":" + System.getProperty("anypoint.platform.client_secret"),
               is("cc_client:zFederate"));
    assertThat(System.getProperty("anypoint.platform.encryption_key"), is("0123456789abcdef"));
    assertThat(System.getProperty("mule.cluster.jdbcstoreurl"), is("jdbc:h2:tcp://localhost:9123/mem:test"));
    assertThat(System.getProperty("mule.cluster.jdbcstorequerystrategy") + " " + System.getProperty("mule.cluster.jdbcstoredriver")
               + " " + System.getProperty("mule.cluster.jdbcstoreusername") + " " + System.getProperty("mule.cluster.jdbcstorepassword"),
               is("default org.h2.Driver user pass"));

    configuration.after();
    // The key is passed as the assertion's reason, so a failure names the property that was left
    // behind.
    PUBLISHED.forEach(key -> assertThat(key, System.getProperty(key), nullValue()));
    assertThat(System.getProperty("anypoint.platform.base_uri"), is("http://localhost/platform"));
  }

  @Test
  public void credentialsOnlyWhenOnlineAndWrappedWhenEncrypted() {
    // Preset to see whether an offline configuration overwrites or removes a client id it did not
    // publish.
    System.setProperty("anypoint.platform.client_id", "set elsewhere");
    // This constructor takes no database, and the assertions below show no cluster store URL is
    // published then.
    FakeGatewayInstallationConfiguration offline =
        new FakeGatewayInstallationConfiguration(OFFLINE, true, null, GateKeeperConfiguration.Mode.STRICT,
                                                 OnApiDeletedConfiguration.Mode.KEEP_POLICIES);
    offline.before();
    assertThat(System.getProperty("anypoint.platform.client_secret"), nullValue());
    assertThat(System.getProperty("anypoint.platform.encryption_key"), nullValue());
    assertThat(System.getProperty("mule.cluster.jdbcstoreurl"), nullValue());
    offline.after();
    // Offline mode published no credentials, so after left the preset value in place.
    assertThat(System.getProperty("anypoint.platform.client_id"), is("set elsewhere"));
    assertThat(System.getProperty("anypoint.platform.gatekeeper"), nullValue());

    // Encryption is on here, with no key given.
    FakeGatewayInstallationConfiguration encrypted =
        new FakeGatewayInstallationConfiguration(ONLINE, true, null, GateKeeperConfiguration.Mode.DISABLED,
                                                 OnApiDeletedConfiguration.Mode.KEEP_POLICIES);
    encrypted.before();
    // With encryption on, each credential is published wrapped as ![...] instead of as plain text.
    assertThat(System.getProperty("anypoint.platform.client_id").matches("!\\[.+]"), is(true));
    assertThat(System.getProperty("anypoint.platform.client_secret").matches("!\\[.+]"), is(true));
    encrypted.after();
    // after clears the client id instead of restoring the preset value that the online
    // configuration overwrote.
    assertThat(System.getProperty("anypoint.platform.client_id"), nullValue());
  }
}
