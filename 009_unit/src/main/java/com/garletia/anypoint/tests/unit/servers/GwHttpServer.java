/*
 * Embedded JDK HTTP server for tests that records each incoming request and answers it with one
 * configurable canned response. start binds the socket and routes every path to TestHandler.
 * TestHandler appends a GwHttpMessage to a concurrent deque, then writes the current response's
 * headers, status and body. Tests read the recorded requests through the getters and can swap the
 * response with setResponse between requests. clear empties the record but keeps the response.
 */
package com.garletia.anypoint.tests.unit.servers;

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

public class GwHttpServer
{
    private final int port;
    private HttpServer server;

    private ConcurrentLinkedDeque<GwHttpMessage> httpRequests;
    private GwHttpServerResponse response;

    private GwHttpServer(final int port)
    {
        this.httpRequests = new ConcurrentLinkedDeque<>();
        this.response = new GwHttpServerResponse();
        this.port = port;
    }

    public static GwHttpServer createServer(final int port)
    {
        return new GwHttpServer(port);
    }

    public List<GwHttpMessage> getAllHttpRequests()
    {
        // Returns a copy, so requests arriving later do not change a list the caller already
        // holds.
        return new LinkedList<>(httpRequests);
    }

    public GwHttpMessage getLastHttpRequest()
    {
        // Throws NoSuchElementException if no request has arrived yet.
        return httpRequests.getLast();
    }

    public int getPort()
    {
        // Before start this is the configured port, which may be 0. After start it is the port the
        // socket actually bound.
        return server != null ? server.getAddress().getPort() : port;
    }

    public void setResponse(final GwHttpServerResponse response)
    {
        this.response = response;
    }

    public GwHttpServer start()
    {
        try
        {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", new TestHandler());
            server.setExecutor(null); // creates a default executor
            server.start();
            return this;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void stop()
    {
        try
        {
            // A delay of 0 stops the server at once. Any exception is swallowed, including the
            // NullPointerException from calling stop before start.
            server.stop(0);
        }
        catch (Exception e) {}
    }

    public void clear()
    {
        httpRequests.clear();
    }

    class TestHandler implements HttpHandler
    {
        @Override
        public void handle(final HttpExchange exchange) throws IOException
        {
            httpRequests.addLast(new GwHttpMessage(exchange));
            final Headers headers = exchange.getResponseHeaders();
            response.getHeaders().forEach(headers::add);
            exchange.sendResponseHeaders(response.getStatusCode(), response.getContentLength());
            final OutputStream os = exchange.getResponseBody();
            os.write(response.getBody());
            os.flush();
            os.close();
        }
    };

}
