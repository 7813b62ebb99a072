package com.garletia.anypoint.tests.infrastructure.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * A request received by this package's GwHttpServer; read as the unit-test server's message is.
 */
public class GwHttpMessage extends com.garletia.anypoint.tests.unit.servers.GwHttpMessage {

  public GwHttpMessage(HttpExchange exchange) throws IOException {
    super(exchange);
  }
}
