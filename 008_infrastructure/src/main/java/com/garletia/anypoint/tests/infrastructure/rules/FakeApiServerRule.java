/*
 * JUnit rule that runs an embedded Jersey HTTP server for FakeApiServer on localhost at the given
 * port, with gzip if requested. before starts it; after stops it, then clears the shared
 * FakeApiModel and resets FakeApiServer so the next test starts empty. The Builder registers API
 * ids in that same shared model when build is called, before the rule's server starts.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import com.garletia.anypoint.tests.infrastructure.JerseyHttpServer;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.junit.rules.ExternalResource;

public class FakeApiServerRule extends ExternalResource {

  private final boolean gzipEnabled;
  private HttpServer mockApiServer;

  private String url;

  private boolean running;

  public FakeApiServerRule(int apiPort) {
    this(apiPort, false);
  }

  public FakeApiServerRule(int apiPort, boolean gzipEnabled) {
    this.gzipEnabled = gzipEnabled;
    this.url = "http://localhost:" + apiPort + "/";
  }

  public static Builder builder(int apiPort) {
    return new Builder(apiPort);
  }

  /**
   * The running flag makes a repeated stop, or a stop before start, do nothing; stop(0) closes the
   * server without waiting for open exchanges.
   */
  public void stop() {
    if (mockApiServer != null && running) {
      running = false;
      mockApiServer.stop(0);
    }
  }

  public void start() {
    mockApiServer =
        gzipEnabled ? JerseyHttpServer.setupWithGzip(url, FakeApiServer.class)
            : JerseyHttpServer.setup(url, FakeApiServer.class);
    running = true;
  }

  public String url() {
    return UriBuilder.fromUri(url).path("/test").toTemplate();
  }

  @Override
  protected void before() throws Throwable {
    start();
  }

  @Override
  protected void after() {
    stop();
    FakeApiModel.fakeModel().clear();
    FakeApiServer.reset();
  }

  public static class Builder {

    private final int apiPort;
    private List<ApiKey> apiKeys = new ArrayList<>();

    public Builder(int apiPort) {
      this.apiPort = apiPort;
    }

    public Builder withApis(ApiKey... apiKeys) {
      // Replaces any earlier list instead of adding to it.
      this.apiKeys = Arrays.asList(apiKeys);
      return this;
    }

    /**
     * Always builds a rule without gzip, since it calls the one-argument constructor.
     */
    public FakeApiServerRule build() {
      // when this is built we register the apis
      apiKeys.forEach(apiKey -> FakeApiModel.fakeModel().createApi(apiKey.id()));
      return new FakeApiServerRule(apiPort);
    }
  }
}
