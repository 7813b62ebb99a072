/*
 * Checks that two test servers run inside a JUnit rule and are stopped once the rule has finished.
 * The helper within wraps a body in a Statement and evaluates it through the rule, so the body
 * runs while the rule's resource is up. Assertions placed after within therefore see the state the
 * rule leaves behind. One test talks JDBC to an H2 database on a free port, and the other looks up
 * a Hazelcast member by name during the rule and after it.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mule.tck.junit4.rule.FreePortFinder;

public class InstallationServersTestCase {

  private interface Body {

    void run() throws Exception;
  }

  /**
   * Runs body as the statement the rule wraps; any Throwable from the body or from the rule itself
   * reaches the test.
   */
  private static void within(TestRule rule, Body body) throws Throwable {
    rule.apply(new Statement() {

      @Override
      public void evaluate() throws Throwable {
        body.run();
      }
    }, Description.EMPTY).evaluate();
  }

  private static Connection connect(H2DataBase db) throws SQLException {
    return DriverManager.getConnection(db.getJdbcStoreUrl(), db.getJdbcStoreUsername(), db.getJdbcStorePassword());
  }

  @Test
  public void h2ServesJdbcOnItsTcpPortWhileRunning() throws Throwable {
    H2DataBase db = new H2DataBase(new FreePortFinder(20000, 30000).find());
    within(db, () -> {
      try (Connection connection = connect(db)) {
        connection.createStatement().execute("CREATE TABLE store(k VARCHAR(10)); INSERT INTO store VALUES('a')");
        ResultSet rows = connection.createStatement().executeQuery("SELECT k FROM store");
        // next moves the cursor onto the single inserted row; getString would fail on a cursor
        // still before the first row.
        rows.next();
        assertThat(rows.getString(1), is("a"));
      }
    });
    // By now within has returned, so connecting must throw SQLException; a successful connection
    // means the rule left the TCP server running.
    try {
      connect(db).close();
      throw new AssertionError("connected to a stopped server");
    } catch (SQLException expected) {
      // the server is stopped after the rule
    }
  }

  @Test
  public void hazelcastMemberStartedAndShutDown() throws Throwable {
    within(new HazelcastServer(), () -> {
      HazelcastInstance member = Hazelcast.getHazelcastInstanceByName("hazelcastserver");
      assertThat(member.getLifecycleService().isRunning(), is(true));
      assertThat(member.getCluster().getMembers().contains(member.getCluster().getLocalMember()), is(true));
    });
    // Once the member is shut down, the lookup by the same name returns null.
    assertThat(Hazelcast.getHazelcastInstanceByName("hazelcastserver"), nullValue());
  }
}
