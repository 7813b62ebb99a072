/*
 * Base for tests that the gateway HTTP client's restartable connection manager still hands out
 * connections after socket creation fails. A test builder registers socket factories that throw
 * while requestShouldFail is set, and it spies on the connection manager it creates. The
 * constructor flag picks whether they throw a RuntimeException or a StackOverflowError. Subclasses
 * build a client with client() or clientWithProxy() and fail MAX_CONNECTIONS_PER_ROUTE requests
 * with tryToConsumeAllConnections. assertConnectionsAreStillAvailable then proves one more request
 * succeeds. Class rules start an offline fake gateway serving HTTP and HTTPS, and a local proxy
 * runs around each test.
 */
package com.garletia.anypoint.test.client;

import com.garletia.anypoint.tests.http.impl.HttpProxyServer;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClient;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClientBuilder;
import com.garletia.mule.runtime.gw.client.httpclient.connection.RestartableConnectionManager;
import com.garletia.mule.runtime.gw.internal.time.period.MillisPeriod;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.ExpectedException;
import org.junit.rules.RuleChain;
import org.mockito.Mockito;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Base test class for testing the connection manager of the gateway HTTP client
 */
public abstract class ConnectionManagerTestCase extends AbstractMuleTestCase {

  /**
   * Number of failing requests sent by tryToConsumeAllConnections; subclasses expect this many
   * requestConnection calls plus one for the final success.
   */
  protected static final int MAX_CONNECTIONS_PER_ROUTE = 200;

  /**
   * Format templates whose %s takes the port: portHttp for HTTP, port for HTTPS.
   */
  protected static final String HTTP_REQUEST = "http://localhost:%s/http";
  protected static final String HTTPS_REQUEST = "https://localhost:%s/https";
  protected static final String PAYLOAD_HTTP = "I am not using TLS.";
  protected static final String EXPECTED_PAYLOAD = "Congratulations! You've reached me";

  /**
   * Read by both failing socket factories on every connect. True makes each connect throw; false
   * lets it through. The two helper methods set it.
   */
  protected final AtomicBoolean requestShouldFail = new AtomicBoolean(false);

  /**
   * Replaced by TestGatewayHttpClientBuilder on every build, so it always holds the spy of the
   * most recently built client.
   */
  protected RestartableConnectionManager connectionManager;
  protected GatewayHttpClient client;
  /**
   * Picks between an unchecked exception and an Error, which a catch of Exception would not stop.
   */
  private final boolean throwRuntimeException;
  private HttpProxyServer httpProxyServer;

  /**
   * Resolved at class load; a missing resource makes getResource return null and class
   * initialization fails.
   */
  private static String KEY_STORE = ConnectionManagerTestCase.class.getResource("/tls/ssltest-keystore.jks").getPath();
  private static String TRUST_STORE = ConnectionManagerTestCase.class.getResource("/tls/ssltest-cacerts.jks").getPath();
  private static String KEY_STORE_PASSWORD = "changeit";

  protected static DynamicPort port = new DynamicPort("port");
  protected static DynamicPort portHttp = new DynamicPort("portHttp");
  private static SystemProperty implKeyStorePath = new SystemProperty("implKeystorePath", KEY_STORE);
  private static SystemProperty implKeyStoreKeyPassword = new SystemProperty("implKeystoreKeyPassword", KEY_STORE_PASSWORD);
  private static SystemProperty implKeyStorePassword = new SystemProperty("implKeystorePassword", KEY_STORE_PASSWORD);
  /**
   * Standard JSSE property naming the default truststore, set so the JVM trusts the test
   * certificate.
   */
  private static SystemProperty trustore = new SystemProperty("javax.net.ssl.trustStore", TRUST_STORE);
  private static SystemProperty verboseExceptions() {
    return new SystemProperty("mule.verbose.exceptions", "true");
  }

  /**
   * Static, so the app serving both protocols is deployed once for all tests of the class.
   */
  private static FakeGatewayInstallation gatewayInstallation = FakeGatewayInstallation.builder()
      .withApplications(ArtifactProvider.buildTestApplication("app", "simple-app-both-protocols.xml"))
      .gateKeeperDisabled()
      .offline()
      .build();

  /**
   * Outer to inner: ports and system properties are in place before the installation starts, and
   * they are undone in reverse after it stops.
   */
  @ClassRule
  public static RuleChain chain = RuleChain.outerRule(port)
      .around(portHttp)
      .around(trustore)
      .around(implKeyStoreKeyPassword)
      .around(implKeyStorePassword)
      .around(implKeyStorePath)
      .around(verboseExceptions())
      .around(gatewayInstallation);

  @Rule
  public ExpectedException exception = ExpectedException.none();

  public ConnectionManagerTestCase(boolean throwRuntimeException) {
    this.throwRuntimeException = throwRuntimeException;
  }

  @Before
  public void setUp() {
    // A new proxy per test; configWithProxy reads its port, so setUp must run before
    // clientWithProxy.
    httpProxyServer = new HttpProxyServer();
    httpProxyServer.start();
  }

  @After
  public void after() {
    httpProxyServer.stop();
  }

  /**
   * Each call builds a new client and swaps connectionManager for that client's spy.
   */
  protected GatewayHttpClient client() {
    return new TestGatewayHttpClientBuilder()
        .withClientConfiguration(config())
        .withSslValidationEnabled(false)
        .build();
  }

  protected GatewayHttpClient clientWithProxy() {
    return new TestGatewayHttpClientBuilder()
        .withClientConfiguration(configWithProxy())
        .withSslValidationEnabled(false)
        .build();
  }

  /**
   * Read and connect timeouts are 10000 ms and the request timeout is 600000 ms (10 minutes).
   * Unstubbed getters keep Mockito's defaults, so no proxy is configured.
   */
  private PlatformClientConfiguration config() {
    PlatformClientConfiguration config = Mockito.mock(PlatformClientConfiguration.class);

    Mockito.when(config.getReadTimeout()).thenReturn(new MillisPeriod(10000L));
    Mockito.when(config.getConnectTimeout()).thenReturn(new MillisPeriod(10000L));
    Mockito.when(config.getRequestTimeout()).thenReturn(new MillisPeriod(600000L));
    return config;
  }

  /**
   * Reuses config() and adds only the proxy stubs; the proxy port is read at call time from the
   * running server.
   */
  private PlatformClientConfiguration configWithProxy() {
    PlatformClientConfiguration config = config();

    Mockito.when(config.getProxyHost()).thenReturn("localhost");
    Mockito.when(config.getProxyPort()).thenReturn(httpProxyServer.getPort());
    return config;
  }

  protected void tryToConsumeAllConnections(HttpRequestBase request, GatewayHttpClient client) {
    // Failure is switched on before the loop, so every connect attempt in it throws.
    requestShouldFail.set(true);

    for (int i = 0; i < MAX_CONNECTIONS_PER_ROUTE; i++) {
      try {
        // If execute returned, Assert.fail's AssertionError would land in the catch and then fail
        // the instanceOf check, since it is neither expected type.
        client.execute(request);
        Assert.fail("execute should have failed");
      } catch (Throwable e) {
        MatcherAssert.assertThat(e, Matchers.instanceOf(throwRuntimeException ? RuntimeException.class : StackOverflowError.class));
      }
    }
  }

  protected void assertConnectionsAreStillAvailable(HttpRequestBase request, GatewayHttpClient client, String expectedPayload) throws IOException {
    // Switching failure off makes the socket factories delegate to their real superclass connect.
    requestShouldFail.set(false);

    HttpResponse response = client.execute(request);
    MatcherAssert.assertThat(response.getStatusLine().getStatusCode(), Matchers.is(200));
    String payload = IOUtils.toString(response.getEntity().getContent());
    MatcherAssert.assertThat(payload, Matchers.is(expectedPayload));
  }

  /**
   * Wraps the real connection manager in a Mockito spy, which keeps its behaviour while recording
   * calls for subclasses to verify.
   */
  private class TestGatewayHttpClientBuilder extends GatewayHttpClientBuilder {

    @Override
    protected RestartableConnectionManager setupConnectionManager() {
      connectionManager = Mockito.spy(super.setupConnectionManager());
      return connectionManager;
    }

    /**
     * Maps the http and https schemes to the failing factories; the https one uses the builder's
     * SSL context and checks no host names.
     */
    protected Registry<ConnectionSocketFactory> connectionSocketFactory() {
      return RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", new ErrorPlainConnectionSocketFactory())
          .register("https", new ErrorSSLConnectionSocketFactory(getSslContext(), NoopHostnameVerifier.INSTANCE)).build();
    }
  }

  /**
   * HTTPS socket factory that throws while requestShouldFail is true and otherwise connects as its
   * superclass does.
   */
  private class ErrorSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

    public ErrorSSLConnectionSocketFactory(final SSLContext sslContext, final NoopHostnameVerifier hostnameVerifier) {
      super(sslContext, hostnameVerifier);
    }

    @Override
    public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host, final InetSocketAddress remoteAddress,
                                final InetSocketAddress localAddress, final HttpContext context) throws IOException {
      // The throw comes before any socket is connected, as the type chosen by
      // throwRuntimeException.
      if (requestShouldFail.get()) {
        if (throwRuntimeException) {
          throw new RuntimeException();
        } else {
          throw new StackOverflowError();
        }
      }
      return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
    }
  }

  /**
   * Plain-socket counterpart of ErrorSSLConnectionSocketFactory, with the same on-demand failure.
   */
  private class ErrorPlainConnectionSocketFactory extends PlainConnectionSocketFactory {

    @Override
    public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host, final InetSocketAddress remoteAddress,
                                final InetSocketAddress localAddress, final HttpContext context) throws IOException {
      if (requestShouldFail.get()) {
        if (throwRuntimeException) {
          throw new RuntimeException();
        } else {
          throw new StackOverflowError();
        }
      }
      return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
    }
  }

}
