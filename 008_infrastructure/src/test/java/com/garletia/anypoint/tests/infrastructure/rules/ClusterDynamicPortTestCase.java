/*
 * Checks that ClusterDynamicPort gives each server its own free port and writes the port of the
 * last created or selected server to the named system property. It must refuse a second port for
 * the same server with an Error, and dispose must clear the property. Each server is a
 * FakeGatewayServer homed in a fresh temporary folder.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import static java.util.Collections.emptyList;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;

import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterDynamicPortTestCase {

  @Rule
  public TemporaryFolder homes = new TemporaryFolder();

  private FakeGatewayServer server() throws IOException {
    return new FakeGatewayServer(homes.newFolder().getPath(), emptyList(), "cluster");
  }

  @Test
  public void handsOutDistinctFreePortsAndPublishesTheSelectedServersPort() throws IOException {
    ClusterDynamicPort dynamicPort = new ClusterDynamicPort("cluster.http.port");
    FakeGatewayServer first = server();
    FakeGatewayServer second = server();

    int firstPort = dynamicPort.createPortForServer(first);
    int secondPort = dynamicPort.createPortForServer(second);

    assertThat(firstPort, not(secondPort));
    // Binding and closing a ServerSocket on each port shows that both ports are free; a port
    // already in use would throw.
    new ServerSocket(firstPort).close();
    new ServerSocket(secondPort).close();
    // The property holds the port of the most recently created server until setPortForServer
    // selects another.
    assertThat(System.getProperty("cluster.http.port"), is(String.valueOf(secondPort)));
    dynamicPort.setPortForServer(first);
    assertThat(System.getProperty("cluster.http.port"), is(String.valueOf(firstPort)));
    assertThat(dynamicPort.port(second), is(secondPort));
    try {
      // Asking again for a server that already has a port must throw an Error whose message starts
      // with "Can only create one port".
      dynamicPort.createPortForServer(first);
      fail("a second port for the same server");
    } catch (Error expected) {
      assertThat(expected.getMessage().startsWith("Can only create one port"), is(true));
    }

    dynamicPort.dispose();
    assertThat(System.getProperty("cluster.http.port"), nullValue());
  }
}
