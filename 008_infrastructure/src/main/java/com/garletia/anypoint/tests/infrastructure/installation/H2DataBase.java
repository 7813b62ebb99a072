package com.garletia.anypoint.tests.infrastructure.installation;

import java.sql.SQLException;

import org.h2.tools.Server;
import org.junit.rules.ExternalResource;

/**
 * Runs an H2 database TCP server.
 *
 * Uses in memory.
 */
public class H2DataBase extends ExternalResource implements JdbcStoreConfiguration {

  public static final String DRIVER = "org.h2.Driver";

  private final Server server;
  private int port;

  /**
   * Creates the server but does not start it; before() does. A missing driver class or a server
   * creation error is rethrown unchecked.
   */
  public H2DataBase(int port) {
    this.port = port;

    // Load the driver
    try {
      Class.forName(DRIVER);
      // Other hosts may connect, daemon threads do not keep the JVM alive, and clients may create
      // the in-memory database.
      server = Server.createTcpServer("-tcpPort", Integer.toString(port), "-tcpAllowOthers", "-tcpDaemon", "-ifNotExists");
    } catch (ClassNotFoundException | SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void before() throws Throwable {
    server.start();
  }

  @Override
  protected void after() {
    server.stop();
    server.shutdown();
  }

  @Override
  public String getJdbcStoreUrl() {
    return String.format("jdbc:h2:tcp://localhost:%d/mem:test", port);
  }

  @Override
  public String getJdbcStoreQueryStrategy() {
    return "default";
  }

  @Override
  public String getJdbcStoreDriver() {
    return DRIVER;
  }

  @Override
  public String getJdbcStoreUsername() {
    return "user";
  }

  @Override
  public String getJdbcStorePassword() {
    return "pass";
  }
}
