/*
 * Runs the recovery checks of ConnectionManagerTestCase for HTTP and HTTPS endpoints, each with
 * both kinds of socket failure. Each test makes 200 failing requests, then one successful one. It
 * then counts calls on the spied connection manager, once directly and once through the local
 * proxy.
 */
package com.garletia.anypoint.test.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mockito.Matchers;
import org.mockito.Mockito;

@RunWith(Parameterized.class)
public class RestartableConnectionManagerTestCase extends ConnectionManagerTestCase {

  private HttpRequestBase request;
  private String expectedPayload;
  private boolean shouldUpgrade;

  /**
   * Columns: name, request, expected payload, shouldUpgrade and throwRuntimeException. The last
   * value is true in the rows labelled Overflow, which makes the factories throw RuntimeException.
   * False makes them throw StackOverflowError.
   */
  @Parameterized.Parameters(name = "{0}")
  public static Collection<Object[]> data() {
    return Arrays.asList(new Object[][] {
        {"HTTP Endpoint Overflow", new HttpGet(String.format(HTTP_REQUEST, portHttp.getNumber())), PAYLOAD_HTTP, false, true},
        {"HTTP Endpoint Runtime", new HttpGet(String.format(HTTP_REQUEST, portHttp.getNumber())), PAYLOAD_HTTP, false, false},
        {"HTTPS Endpoint Overflow", new HttpGet(String.format(HTTPS_REQUEST, port.getNumber())), EXPECTED_PAYLOAD, true, true},
        {"HTTPS Endpoint Runtime", new HttpGet(String.format(HTTPS_REQUEST, port.getNumber())), EXPECTED_PAYLOAD, true, false},
    });
  }

  public RestartableConnectionManagerTestCase(String name, HttpRequestBase request, String expectedPayload, boolean shouldUpgrade,
                                              boolean throwRuntimeException) {
    super(throwRuntimeException);
    this.request = request;
    this.expectedPayload = expectedPayload;
    this.shouldUpgrade = shouldUpgrade;
  }

  @Test
  public void request() throws IOException {
    client = client();
    tryToConsumeAllConnections(request, client);
    assertConnectionsAreStillAvailable(request, client, expectedPayload);

    // 200 failed requests plus 1 success gives 201 connection requests; any retry would raise the
    // count and fail here.
    Mockito.verify(connectionManager, Mockito.times(MAX_CONNECTIONS_PER_ROUTE + 1)).requestConnection(Matchers.any(), Matchers.any());
  }

  @Test
  public void requestThroughProxy() throws IOException {
    client = clientWithProxy();
    tryToConsumeAllConnections(request, client);
    assertConnectionsAreStillAvailable(request, client, expectedPayload);

    Mockito.verify(connectionManager, Mockito.times(MAX_CONNECTIONS_PER_ROUTE + 1)).requestConnection(Matchers.any(), Matchers.any());
    // Only HTTPS rows check this: through the proxy, the one successful request needs its
    // tunnelled connection upgraded exactly once.
    if (shouldUpgrade) {
      Mockito.verify(connectionManager, Mockito.times(1)).upgrade(Matchers.any(), Matchers.any(), Matchers.any());
    }
  }

}
