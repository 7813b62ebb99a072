/*
 * Tests two HTTP helpers in this package: HttpServerRule serving a file as its body, and
 * HttpProxyServer forwarding a plain request and tunnelling a CONNECT to a GwHttpServerRule
 * target. The three fields are non-static JUnit rules, so each test gets its own target server,
 * simple server and temporary folder, and each server has its own port. The proxy is not a rule,
 * so the test starts it and stops it itself.
 */
package com.garletia.anypoint.tests.http.impl;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tests.rules.HttpServerRule;
import com.garletia.anypoint.tests.unit.rules.GwHttpServerRule;
import com.garletia.anypoint.tests.unit.servers.GwHttpServerResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpTestToolsTestCase
{
    @Rule
    public GwHttpServerRule target = new GwHttpServerRule("tools.target.port");

    @Rule
    public HttpServerRule simpleServer = new HttpServerRule("tools.simple.port");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The port the target server bound; it goes into both the proxied URL and the CONNECT line.
     */
    private int targetPort()
    {
        return target.getHttpServer().getPort();
    }

    @Test
    public void simpleServerAnswersWithTheFileBody() throws IOException
    {
        final int port = simpleServer.getHttpServer().getPort();
        final File jar = folder.newFile("test.jar");
        // The file holds the ASCII text "jar content", and the assertion expects exactly that text
        // back, so the server must send the file's bytes and not its path.
        Files.write(jar.toPath(), "jar content".getBytes(US_ASCII));

        simpleServer.getHttpServer().setResponse(SimpleHttpServerResponse.builder().body(jar)
            .addHeader("Content-Type", "application/zip").build());
        assertThat(ApacheHttpRequest.request(port, "/jar").get().asString(), is("jar content"));
    }

    @Test
    public void proxyForwardsPlainRequestsAndTunnelsConnect() throws Exception
    {
        target.getHttpServer().setResponse(GwHttpServerResponse.builder().body("proxied").build());
        final HttpProxyServer proxy = new HttpProxyServer();
        proxy.start();
        // With a proxy configured, the client sends the absolute URL to the proxy, not to the
        // target's port.
        try (CloseableHttpClient client = HttpClients.custom().setProxy(new HttpHost("localhost", proxy.getPort())).build())
        {
            final String body = EntityUtils.toString(client.execute(new HttpGet("http://localhost:" + targetPort() + "/through?x=1")).getEntity());
            assertThat(body, is("proxied"));
            // The target's GwHttpMessage path is the request URI as received, so "/through?x=1"
            // shows that the proxy forwarded only the path and query, without the scheme and host.
            assertThat(target.getHttpServer().getLastHttpRequest().getPath(), is("/through?x=1"));

            try (Socket socket = new Socket("localhost", proxy.getPort()))
            {
                // The GET follows the CONNECT on the same write, without waiting for the proxy's
                // reply, so the proxy must pass on bytes that arrive right behind the CONNECT
                // header. "Connection: close" makes the stream end after the answer, which is what
                // IOUtils.toString waits for.
                socket.getOutputStream().write(("CONNECT localhost:" + targetPort() + " HTTP/1.1\r\n\r\n"
                    + "GET /tunnel HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
                final InputStream in = socket.getInputStream();
                final String answer = IOUtils.toString(in, US_ASCII);
                // The proxy's own status line and blank line must come first, directly followed by
                // the target's status line.
                assertThat(answer, startsWith("HTTP/1.1 200 Connection established\r\n\r\nHTTP/1.1 200"));
                assertThat(answer.endsWith("proxied"), is(true));
            }
            assertThat(target.getHttpServer().getLastHttpRequest().getPath(), is("/tunnel"));
        }
        finally
        {
            // This sits in finally so the proxy's port is released even when an assertion fails.
            proxy.stop();
        }
    }
}
