package com.garletia.anypoint.tests.http.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on a free port that answers every request with the response last set.
 */
public class SimpleHttpServer
{
    private HttpServer server;
    private volatile SimpleHttpServerResponse response = SimpleHttpServerResponse.builder().build();

    public SimpleHttpServer start()
    {
        try
        {
            server = HttpServer.create(new InetSocketAddress(0), 0);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void setResponse(final SimpleHttpServerResponse response)
    {
        this.response = response;
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final SimpleHttpServerResponse current = response;
        current.getHeaders().forEach(exchange.getResponseHeaders()::add);
        final byte[] body = current.getBody();
        // -1 tells HttpExchange that no body follows.
        exchange.sendResponseHeaders(current.getStatusCode(), body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }
}
