/*
 * Builds a localhost URI from a port and a path and lets callers add query parameters to it. Each
 * get builds the URI, sends a GET, and copies the status and body into an HttpResponse that holds
 * no connection. IO and URI syntax errors are rethrown wrapped in a RuntimeException.
 */
package com.garletia.anypoint.tests.http.impl;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.HttpResponse;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * A GET to a path on localhost, sent with Apache HttpClient by a new client on each call, so no
 * connection outlives the call.
 */
public class ApacheHttpRequest implements HttpRequest
{
    /**
     * The builder is kept and mutated, so parameters added once are sent on every later get;
     * addParameter appends, so a name added twice is sent twice.
     */
    private final URIBuilder uri;

    private ApacheHttpRequest(final int port, final String path)
    {
        uri = new URIBuilder().setScheme("http").setHost("localhost").setPort(port).setPath(path);
    }

    public static ApacheHttpRequest request(final int port, final String path)
    {
        return new ApacheHttpRequest(port, path);
    }

    public static ApacheHttpRequest request(final DynamicPort port, final String path)
    {
        // The DynamicPort's number is read once, when the request is created.
        return request(port.getNumber(), path);
    }

    public ApacheHttpRequest withQueryParam(final String name, final String value)
    {
        uri.addParameter(name, value);
        return this;
    }

    @Override
    public HttpResponse get()
    {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(uri.build())))
        {
            // The status and the body are both read while the response is still open; after the
            // try block closes, only these values remain.
            final int statusCode = response.getStatusLine().getStatusCode();
            // A response without a body reads as an empty string.
            final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), UTF_8);
            return new HttpResponse()
            {
                @Override
                public int statusCode()
                {
                    return statusCode;
                }

                @Override
                public String asString()
                {
                    return body;
                }
            };
        }
        catch (IOException | URISyntaxException e)
        {
            // Checked exceptions are wrapped so that get can keep the interface's signature.
            throw new RuntimeException(e);
        }
    }
}
