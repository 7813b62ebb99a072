/*
 * Publishes a gateway configuration as JVM system properties around a JUnit test and removes it
 * afterwards. The constructor only stores the chosen options. before() turns them into properties,
 * and after() clears the same keys under the same conditions. Some properties are always set: the
 * module-layer flag, the local Maven repository path, the gatekeeper mode and the on-API-deleted
 * mode. Client credentials are set only in ONLINE mode, and the encryption key and the five JDBC
 * store keys are set only when those options are non-null. Clearing removes the keys rather than
 * restoring any value they held before the test.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import com.garletia.anypoint.tita.core.maven.MavenInstallation;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;

import org.junit.rules.ExternalResource;

public class FakeGatewayInstallationConfiguration extends ExternalResource {

  /**
   * Pre-encrypted credentials, used only when ONLINE mode is combined with encrypted=true;
   * before() wraps each one as "![...]".
   */
  private static final String ENCRYPTED_CLIENT_ID = "+DwMuS131Rb4Oj5Pzcm+Ig==";
  private static final String ENCRYPTED_CLIENT_SECRET = "vmlG2d5CxqWofD8goKfKQt==";

  private final GatewayMode gatewayMode;
  private final boolean encrypted;
  private final String encryptionKey;
  private final GateKeeperConfiguration.Mode gateKeeper;
  private final JdbcStoreConfiguration jdbcStoreConfiguration;
  private final OnApiDeletedConfiguration.Mode onApiDeleted;

  /**
   * ONLINE is the only value that changes what this class does; OFFLINE and DISABLED both leave
   * the client credentials unset.
   */
  public enum GatewayMode {
    ONLINE, OFFLINE, DISABLED
  }

  /**
   * Delegates with a null JDBC store, so no JDBC store properties are ever set or cleared.
   */
  public FakeGatewayInstallationConfiguration(GatewayMode gatewayMode, boolean encrypted, String encryptionKey,
                                              GateKeeperConfiguration.Mode gateKeeper,
                                              OnApiDeletedConfiguration.Mode onApiDeleted) {
    this(gatewayMode, encrypted, encryptionKey, gateKeeper, null, onApiDeleted);
  }

  public FakeGatewayInstallationConfiguration(GatewayMode gatewayMode, boolean encrypted, String encryptionKey,
                                              GateKeeperConfiguration.Mode gateKeeper,
                                              JdbcStoreConfiguration jdbcStoreConfiguration,
                                              OnApiDeletedConfiguration.Mode onApiDeleted) {
    this.gatewayMode = gatewayMode;
    this.encrypted = encrypted;
    this.encryptionKey = encryptionKey;
    this.gateKeeper = gateKeeper;
    this.jdbcStoreConfiguration = jdbcStoreConfiguration;
    this.onApiDeleted = onApiDeleted;
  }

  /**
   * gateKeeper, onApiDeleted and gatewayMode must be non-null, because name() and equals() are
   * called on them.
   */
  @Override
  protected void before() {

    System.setProperty("mule.classloader.container.jpmsModuleLayer", "false");
    System.setProperty("muleRuntimeConfig.maven.repositoryLocation", MavenInstallation.getMavenLocalRepository().getAbsolutePath());
    System.setProperty("anypoint.platform.gatekeeper", gateKeeper.name());
    System.setProperty("anypoint.platform.policies.on_api_deleted", onApiDeleted.name());

    if (gatewayMode.equals(GatewayMode.ONLINE)) {
      if (encrypted) {
        // The encrypted pair replaces the plain pair under the same two keys, so the rest of the
        // setup does not depend on which pair was chosen.
        System.setProperty("anypoint.platform.client_id", "![" + ENCRYPTED_CLIENT_ID + "]");
        System.setProperty("anypoint.platform.client_secret", "![" + ENCRYPTED_CLIENT_SECRET + "]");
      } else {
        System.setProperty("anypoint.platform.client_id", "cc_client");
        System.setProperty("anypoint.platform.client_secret", "zFederate");
      }
    }

    // A null key leaves the property absent instead of setting it to an empty value.
    if (encryptionKey != null) {
      System.setProperty("anypoint.platform.encryption_key", encryptionKey);
    }

    // The keys come from the interface constants, so after() clears exactly the names set here.
    if (jdbcStoreConfiguration != null) {
      System.setProperty(JdbcStoreConfiguration.JDBC_STORE_URL_PROPERTY, jdbcStoreConfiguration.getJdbcStoreUrl());
      System.setProperty(JdbcStoreConfiguration.JDBC_STORE_QUERY_STRATEGY_PROPERTY,
                         jdbcStoreConfiguration.getJdbcStoreQueryStrategy());
      System.setProperty(JdbcStoreConfiguration.JDBC_STORE_DRIVER_PROPERTY, jdbcStoreConfiguration.getJdbcStoreDriver());
      System.setProperty(JdbcStoreConfiguration.JDBC_STORE_USERNAME_PROPERTY, jdbcStoreConfiguration.getJdbcStoreUsername());
      System.setProperty(JdbcStoreConfiguration.JDBC_STORE_PASSWORD_PROPERTY, jdbcStoreConfiguration.getJdbcStorePassword());
    }
  }

  @Override
  protected void after() {

    System.clearProperty("mule.classloader.container.jpmsModuleLayer");
    System.clearProperty("muleRuntimeConfig.maven.repositoryLocation");
    System.clearProperty("anypoint.platform.gatekeeper");
    System.clearProperty("anypoint.platform.policies.on_api_deleted");

    // No check on encrypted is needed here, because both credential branches set the same two
    // keys.
    if (gatewayMode.equals(GatewayMode.ONLINE)) {
      System.clearProperty("anypoint.platform.client_id");
      System.clearProperty("anypoint.platform.client_secret");
    }

    if (encryptionKey != null) {
      System.clearProperty("anypoint.platform.encryption_key");
    }

    if (jdbcStoreConfiguration != null) {
      System.clearProperty(JdbcStoreConfiguration.JDBC_STORE_URL_PROPERTY);
      System.clearProperty(JdbcStoreConfiguration.JDBC_STORE_QUERY_STRATEGY_PROPERTY);
      System.clearProperty(JdbcStoreConfiguration.JDBC_STORE_DRIVER_PROPERTY);
      System.clearProperty(JdbcStoreConfiguration.JDBC_STORE_USERNAME_PROPERTY);
      System.clearProperty(JdbcStoreConfiguration.JDBC_STORE_PASSWORD_PROPERTY);
    }
  }

}
