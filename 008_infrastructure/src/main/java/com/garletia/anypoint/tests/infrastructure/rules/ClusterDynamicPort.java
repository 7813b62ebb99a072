/*
 * Assigns one free port to each test gateway server and publishes the current one under a single
 * system property named by portName. createPortForServer takes a port from a FreePortFinder
 * bounded by the constructor's range, records it for the server and points the property at it.
 * port and setPortForServer read that record, so they need createPortForServer to have run for the
 * same server first. dispose clears the property and hands every recorded port back to the finder.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.tck.junit4.rule.FreePortFinder;

/**
 * Dynamic port that supports identifying which server the port should be used for, using the port: server
 * relation
 */
public class ClusterDynamicPort implements Disposable {

  private static final int DEFAULT_MIN_PORT = 10000;
  private static final int DEFAULT_MAX_PORT = 40000;

  private final FreePortFinder portFinder;
  private final String portName;

  /**
   * The only per-server state: each server maps to exactly one port, which the create and lookup
   * checks enforce.
   */
  private Map<FakeGatewayServer, Integer> serversAndPorts;


  public ClusterDynamicPort(String portName) {
    this(portName, DEFAULT_MIN_PORT, DEFAULT_MAX_PORT);
  }

  public ClusterDynamicPort(String portName, Integer minPortNumber, Integer maxPortNumber) {
    checkNotNull(portName, "Port name cannot be null");
    checkRange(minPortNumber, maxPortNumber);
    this.portName = portName;

    serversAndPorts = new HashMap<>();
    portFinder = new FreePortFinder(minPortNumber, maxPortNumber);
  }

  /**
   * This forces the creation of a new port instead of using the current one set into the portName
   *
   * @return the new port used
   */
  public Integer createPortForServer(FakeGatewayServer server) {
    // A second call for the same server throws Error instead of replacing its port.
    checkNotAlreadyCreated(server);
    final Integer newPort = portFinder.find();

    serversAndPorts.put(server, newPort);

    System.clearProperty(portName);
    System.setProperty(portName, Integer.toString(newPort));

    return newPort;
  }

  public Integer port(FakeGatewayServer server) {
    checkAlreadyCreated(server);
    return serversAndPorts.get(server);
  }

  /**
   * Switches the shared property to this server's already created port, throwing Error through
   * port if none exists; it stays so until the next create or set call.
   */
  public void setPortForServer(FakeGatewayServer server) {
    System.clearProperty(portName);
    System.setProperty(portName, Integer.toString(port(server)));
  }

  public void dispose() {
    System.clearProperty(portName);

    // The map is cleared only after the loop, because removing entries from a HashMap while
    // iterating its key set would throw a ConcurrentModificationException.
    for (FakeGatewayServer server : serversAndPorts.keySet()) {
      releasePort(server);
    }

    serversAndPorts.clear();
  }

  private void releasePort(FakeGatewayServer server) {
    int port = serversAndPorts.get(server);
    portFinder.releasePort(port);
  }

  private void checkRange(Integer minPortNumber, Integer maxPortNumber) {
    // Equal bounds pass and give a one-port range; for example, 10000 and 10000 is accepted, while
    // 10001 and 10000 throws.
    if (minPortNumber > maxPortNumber) {
      throw new Error("Min and Max port do not create a valid range");
    }
  }

  private void checkNotNull(String variable, String onErrorMessage) {
    if (variable == null) {
      throw new Error(onErrorMessage);
    }
  }

  private void checkNotAlreadyCreated(FakeGatewayServer server) {
    if (serversAndPorts.containsKey(server)) {
      throw new Error("Can only create one port for application: " + server);
    }
  }

  private void checkAlreadyCreated(FakeGatewayServer server) {
    if (!serversAndPorts.containsKey(server)) {
      throw new Error("No port has been created for application: " + server);
    }
  }
}
