package com.garletia.anypoint.tests.unit.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * A request received by GwHttpServer: its method, path with query, headers and body, read when it
 * arrives.
 */
public class GwHttpMessage
{
    private final String method;
    private final String path;
    private final Headers headers;
    private final String body;

    public GwHttpMessage(final HttpExchange exchange) throws IOException
    {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().toString();
        // A copy keeps the case-insensitive lookup of header names.
        headers = new Headers();
        headers.putAll(exchange.getRequestHeaders());
        try (InputStream input = exchange.getRequestBody())
        {
            body = IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }

    public String getMethod()
    {
        return method;
    }

    public String getPath()
    {
        return path;
    }

    public Map<String, List<String>> getHeaders()
    {
        return headers;
    }

    public String getBody()
    {
        return body;
    }
}
