/*
 * Tests GwHttpServerRule, going only through its public behaviour: the server answers with the
 * response last set and records each request in order, with its method, path with query, headers
 * and body. One test switches between fixed-length and chunked bodies. Another shows the port
 * system property exists only while the rule runs. Requests find the server through that property,
 * so they rely on the @Rule field having set it before each test body.
 */
package com.garletia.anypoint.tests.unit.rules;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tests.unit.servers.GwHttpMessage;
import com.garletia.anypoint.tests.unit.servers.GwHttpServerResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class GwHttpServerRuleTestCase
{
    /**
     * request() reads this property to build each URL. The rule sets it for every test.
     */
    private static final String PORT_PROPERTY = "unit.server.port";

    @Rule
    public GwHttpServerRule serverRule = new GwHttpServerRule(PORT_PROPERTY);

    /**
     * Builds a new java.net.http client on each call and reads the whole body as a string.
     */
    private HttpResponse<String> send(final HttpRequest.Builder request) throws Exception
    {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(final String path)
    {
        // The path may carry a query, as in /apis?id=1, and the server records it as is.
        return HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty(PORT_PROPERTY) + path));
    }

    @Test
    public void answersWithTheSetResponseAndRecordsRequestsInOrder() throws Exception
    {
        serverRule.getHttpServer().setResponse(GwHttpServerResponse.builder().statusCode(201)
            .addHeader("X-Answer", "yes").body("created").build());

        final HttpResponse<String> response = send(request("/apis?id=1").POST(HttpRequest.BodyPublishers.ofString("first")));
        // A builder without a method call sends GET, so this second request has no body but
        // carries an X-Trace header.
        send(request("/second").header("X-Trace", "2"));

        assertThat(response.statusCode(), is(201));
        assertThat(response.headers().firstValue("X-Answer").get(), is("yes"));
        assertThat(response.body(), is("created"));
        final List<GwHttpMessage> requests = serverRule.getHttpServer().getAllHttpRequests();
        // A count of 2 shows both requests were kept, with index 0 being the first one sent.
        assertThat(requests.size(), is(2));
        assertThat(requests.get(0).getMethod(), is("POST"));
        assertThat(requests.get(0).getPath(), is("/apis?id=1"));
        assertThat(requests.get(0).getBody(), is("first"));
        // The header was sent as "X-Trace" but is looked up as "x-trace". This works because
        // GwHttpMessage copies the headers into a Headers map, whose lookup ignores the case of
        // header names.
        assertThat(serverRule.getHttpServer().getLastHttpRequest().getHeaders().get("x-trace").get(0), is("2"));
    }

    @Test
    public void chunkedOrFixedLength() throws Exception
    {
        serverRule.getHttpServer().setResponse(GwHttpServerResponse.builder().body("12345").build());
        HttpResponse<String> response = send(request("/"));
        // Without chunking, the five-byte body "12345" is sent with Content-Length 5.
        assertThat(response.headers().firstValue("Content-Length").get(), is("5"));

        // A new setResponse replaces the earlier response for every request that follows.
        serverRule.getHttpServer().setResponse(GwHttpServerResponse.builder().body("12345").chunked(true).build());
        response = send(request("/"));
        assertThat(response.headers().firstValue("Transfer-Encoding").get(), is("chunked"));
        // The body is sent chunked, yet the client still reassembles "12345".
        assertThat(response.body(), is("12345"));
    }

    @Test
    public void portPropertySetDuringTheTestAndClearedAfter() throws Throwable
    {
        // This rule is not a @Rule field. It is driven by hand through apply(...).evaluate(), so
        // the property can be checked after the rule has finished.
        final GwHttpServerRule rule = new GwHttpServerRule("other.server.port");
        // A one-element array lets the anonymous Statement pass a value out, since it cannot
        // assign a local variable.
        final String[] seen = new String[1];
        rule.apply(new Statement()
        {
            @Override
            public void evaluate()
            {
                seen[0] = System.getProperty("other.server.port");
            }
        }, Description.EMPTY).evaluate();

        assertThat(seen[0], is(String.valueOf(rule.getHttpServer().getPort())));
        // Once evaluate returns, the rule has removed the property, so getProperty gives null.
        assertThat(System.getProperty("other.server.port"), is(nullValue()));
    }
}
