/*
 * Embedded JDK HTTP server for tests that answers every request on any path with one configurable
 * canned response and records each request in arrival order. The inner handler appends to a
 * concurrent deque that the test thread reads as copies or as the latest entry. start must be
 * called before stop, and setResponse affects only requests handled afterwards.
 */
package com.garletia.anypoint.tests.infrastructure.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class GwHttpServer {

  private final int port;
  private HttpServer server;
  private ConcurrentLinkedDeque<GwHttpMessage> httpRequests = new ConcurrentLinkedDeque<>();
  private GwHttpServerResponse response = new GwHttpServerResponse();

  private GwHttpServer(int port) {
    this.port = port;
  }

  public static GwHttpServer createServer(int port) {
    return new GwHttpServer(port);
  }

  public List<GwHttpMessage> getAllHttpRequests() {
    return new LinkedList<>(httpRequests);
  }

  public GwHttpMessage getLastHttpRequest() {
    // Throws NoSuchElementException when no request has arrived yet or after clear.
    return httpRequests.getLast();
  }

  public int getPort() {
    return port;
  }

  public void setResponse(GwHttpServerResponse response) {
    this.response = response;
  }

  public GwHttpServer start() {
    try {
      server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/", new TestHandler());
      server.setExecutor(null); // creates a default executor
      server.start();
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void stop() {
    try {
      server.stop(0);
    } catch (Exception e) {
      // failures while stopping are ignored
    }
  }

  public void clear() {
    httpRequests.clear();
  }

  class TestHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      // The request is recorded before the response is sent, so a test that has received its reply
      // can already see the request.
      httpRequests.addLast(new GwHttpMessage(exchange));
      Headers headers = exchange.getResponseHeaders();
      response.getHeaders().forEach(headers::add);
      // A length of 0 makes the JDK server use chunked transfer encoding, while a positive length
      // fixes the Content-Length header.
      exchange.sendResponseHeaders(response.getStatusCode(), response.getContentLength());
      OutputStream os = exchange.getResponseBody();
      os.write(response.getBody());
      os.flush();
      os.close();
    }
  }

}
