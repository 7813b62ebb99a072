package com.garletia.anypoint.tests.http;

/**
 * Builder methods shared by the responses of the test HTTP servers. Each returns the builder itself.
 */
public interface HttpResponseBuilder<T>
{
    T addHeader(String key, String value);

    T body(String body);

    T chunked(boolean chunked);
}
