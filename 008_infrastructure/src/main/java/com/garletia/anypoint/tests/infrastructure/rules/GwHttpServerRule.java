/*
 * JUnit rule that, before the wrapped tests, finds a free port between 1024 and 7000, starts a
 * GwHttpServer on it and publishes that port under the given system property; afterwards it clears
 * the property and stops the server.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import com.garletia.anypoint.tests.infrastructure.servers.GwHttpServer;

import org.junit.rules.ExternalResource;
import org.mule.tck.junit4.rule.FreePortFinder;

public class GwHttpServerRule extends ExternalResource {

  private final String portSystemPropertyKey;
  private GwHttpServer simpleHttpServer;

  public GwHttpServerRule(String portSystemPropertyKey) {
    this.portSystemPropertyKey = portSystemPropertyKey;
  }

  @Override
  public void before() throws Throwable {
    Integer port = new FreePortFinder(1024, 7000).find();
    simpleHttpServer = GwHttpServer.createServer(port).start();
    // The port is published only after the server has started, so tests reading the property can
    // connect at once.
    System.setProperty(portSystemPropertyKey, String.valueOf(port));
  }

  @Override
  public void after() {
    System.clearProperty(portSystemPropertyKey);
    simpleHttpServer.stop();
  }

  public GwHttpServer getHttpServer() {
    return simpleHttpServer;
  }

}
