package com.garletia.anypoint.tests.http.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The response a SimpleHttpServer gives to every request: status 200, no headers and an empty body
 * unless the builder says otherwise.
 */
public class SimpleHttpServerResponse
{
    private int statusCode = 200;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body = new byte[0];

    public static Builder builder()
    {
        return new Builder();
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public byte[] getBody()
    {
        return body;
    }

    public static class Builder
    {
        private final SimpleHttpServerResponse response = new SimpleHttpServerResponse();

        public Builder statusCode(final int statusCode)
        {
            response.statusCode = statusCode;
            return this;
        }

        public Builder addHeader(final String name, final String value)
        {
            response.headers.put(name, value);
            return this;
        }

        public Builder body(final File file)
        {
            try
            {
                response.body = Files.readAllBytes(file.toPath());
                return this;
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        public SimpleHttpServerResponse build()
        {
            return response;
        }
    }
}
