package com.garletia.anypoint.tests.http.impl;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * A forward HTTP proxy on a free loopback port: plain requests in absolute form are passed on to
 * their host, and CONNECT opens a tunnel. It checks no credentials.
 */
public class HttpProxyServer
{
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    public void start()
    {
        try
        {
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        executor.execute(this::accept);
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void stop()
    {
        IOUtils.closeQuietly(serverSocket);
        executor.shutdownNow();
    }

    private void accept()
    {
        try
        {
            while (true)
            {
                final Socket client = serverSocket.accept();
                executor.execute(() -> handle(client));
            }
        }
        catch (IOException e)
        {
            // Closed by stop.
        }
    }

    private void handle(final Socket client)
    {
        try (Socket c = client)
        {
            final InputStream in = c.getInputStream();
            final String[] requestLine = readLine(in).split(" ");
            final boolean connect = "CONNECT".equalsIgnoreCase(requestLine[0]);
            final URI uri = URI.create(connect ? "//" + requestLine[1] : requestLine[1]);
            try (Socket target = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()))
            {
                if (connect)
                {
                    while (!readLine(in).isEmpty())
                    {
                        // The headers of CONNECT are for the proxy only.
                    }
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
                }
                else
                {
                    // The rest of the request goes on as it came; only the request line is turned to origin form.
                    final String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                    final String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
                    target.getOutputStream().write((requestLine[0] + " " + path + query + " " + requestLine[2] + "\r\n").getBytes(US_ASCII));
                }
                executor.execute(() -> pipe(in, target));
                IOUtils.copy(target.getInputStream(), c.getOutputStream());
            }
        }
        catch (IOException | RuntimeException e)
        {
            // The client or the target went away; both sockets are closed.
        }
    }

    private static void pipe(final InputStream in, final Socket target)
    {
        try
        {
            IOUtils.copy(in, target.getOutputStream());
            // The client has sent all it will, so the target may answer and close.
            target.shutdownOutput();
        }
        catch (IOException e)
        {
            // Either side closed.
        }
    }

    private static String readLine(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
        {
            if (b != '\r')
            {
                line.write(b);
            }
        }
        return line.toString(US_ASCII.name());
    }
}
