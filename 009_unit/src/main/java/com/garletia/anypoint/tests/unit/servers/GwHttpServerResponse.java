/*
 * Holds the canned status, headers and body that GwHttpServer sends, filled in through a fluent
 * Builder. The Builder mutates a single response instance and returns that same instance from
 * build. A fresh response has status 200, no headers and an empty body. The chunked flag only
 * changes the content length handed to the server.
 */
package com.garletia.anypoint.tests.unit.servers;

import com.garletia.anypoint.tests.http.HttpResponseBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GwHttpServerResponse
{
    private byte[] body;
    private Map<String, String> headers;
    private int statusCode;
    private boolean chunked;

    public GwHttpServerResponse()
    {
        body = new byte[0];
        headers = new HashMap<>();
        statusCode = 200;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public byte[] getBody()
    {
        return body;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * The JDK server treats a length of 0 as chunked transfer encoding, so an empty non-chunked
     * body is also sent chunked. A 5-byte body reports 5 unless chunked is set.
     */
    public int getContentLength()
    {
        return chunked ? 0 : body.length;
    }

    public static class Builder implements HttpResponseBuilder<Builder>
    {
        private GwHttpServerResponse response;

        public Builder()
        {
            response = new GwHttpServerResponse();
        }

        /**
         * For builders of subclasses, which fill their own kind of response.
         */
        protected Builder(final GwHttpServerResponse response)
        {
            this.response = response;
        }

        public Builder statusCode(final int statusCode)
        {
            response.statusCode = statusCode;
            return this;
        }

        public Builder addHeader(final String key, final String value)
        {
            // Headers are kept in a HashMap keyed by name, so adding the same name again replaces
            // the earlier value.
            response.headers.put(key, value);
            return this;
        }

        public Builder body(final String body)
        {
            // Encodes the string with the platform default charset.
            response.body = body.getBytes();
            return this;
        }

        public Builder body(final byte[] body)
        {
            response.body = body;
            return this;
        }

        public Builder body(final File file)
        {
            try (final FileInputStream specData = new FileInputStream( file ))
            {
            	// Reads the whole file into memory, and an IOException is rethrown unchecked.
            	response.body = IOUtils.toByteArray( specData );
            	return this;
            }
            catch (IOException e)
            {
            	throw new RuntimeException(e);
            }
        }

        public Builder chunked(final boolean chunked) {
            response.chunked = chunked;
            return this;
        }

        public GwHttpServerResponse build()
        {
            // No copy is made, so later builder calls still change a response that has already
            // been built.
            return response;
        }
    }
}
