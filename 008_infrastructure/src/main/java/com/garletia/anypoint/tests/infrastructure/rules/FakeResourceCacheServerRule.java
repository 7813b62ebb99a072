package com.garletia.anypoint.tests.infrastructure.rules;

import com.garletia.anypoint.tests.infrastructure.servers.FakeResourceCacheServer;

import org.junit.rules.ExternalResource;

/**
 * JUnit rule for the FakeResourceCacheServer.
 *
 * <p>Starts an internal-cache HTTP server, exposing the embedded server instance for direct
 * test manipulation via {@link #getServer()} (e.g. pre-seeding the cache, verifying
 * requests, or configuring the expected SA token).
 *
 * <p>Optionally enforces a SA (Service Account) token: when an expected token is set
 * via {@link #FakeResourceCacheServerRule(int, String)}, requests without a valid token receive 407.
 */
public class FakeResourceCacheServerRule extends ExternalResource {

  private final int port;
  private final FakeResourceCacheServer server;

  public FakeResourceCacheServerRule(int port) {
    this.port = port;
    this.server = new FakeResourceCacheServer(port);
  }

  /**
   * With a token set, every request whose Proxy-authorization value differs from it gets 407.
   */
  public FakeResourceCacheServerRule(int port, String expectedSaToken) {
    this.port = port;
    this.server = new FakeResourceCacheServer(port);
    this.server.setExpectedSaToken(expectedSaToken);
  }

  @Override
  protected void before() {
    server.start();
  }

  @Override
  protected void after() {
    server.stop();
    // reset also clears the expected token. A token passed to the constructor therefore holds only
    // until the first after(); later tests need setExpectedSaToken.
    server.reset();
  }

  public FakeResourceCacheServer getServer() {
    return server;
  }

  public String baseUri() {
    return "http://localhost:" + port;
  }
}
