/*
 * Narrows each builder setter to return this Builder type, so a chain keeps the subtype and build
 * yields a SimpleHttpServerResponse. The builder and its superclass both write into one response
 * instance, created when builder() is called.
 */
package com.garletia.anypoint.tests.http.impl;

import com.garletia.anypoint.tests.unit.servers.GwHttpServerResponse;

import java.io.File;

/**
 * The response the server of an HttpServerRule gives to every request: status 200, no headers and
 * an empty body unless the builder says otherwise.
 */
public class SimpleHttpServerResponse extends GwHttpServerResponse
{
    public static Builder builder()
    {
        return new Builder(new SimpleHttpServerResponse());
    }

    public static class Builder extends GwHttpServerResponse.Builder
    {
        private final SimpleHttpServerResponse response;

        private Builder(final SimpleHttpServerResponse response)
        {
            // The superclass receives the same instance, so its setters fill the response that
            // build later returns.
            super(response);
            this.response = response;
        }

        @Override
        public Builder statusCode(final int statusCode)
        {
            super.statusCode(statusCode);
            return this;
        }

        @Override
        public Builder addHeader(final String key, final String value)
        {
            super.addHeader(key, value);
            return this;
        }

        @Override
        public Builder body(final File file)
        {
            super.body(file);
            return this;
        }

        @Override
        public SimpleHttpServerResponse build()
        {
            // Each call returns that same instance, so builder calls made after build still change
            // a response that is already in use.
            return response;
        }
    }
}
