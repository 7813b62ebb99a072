package com.garletia.anypoint.tests.http;

/**
 * A request to a test server that can be sent again and again.
 */
public interface HttpRequest
{
    HttpResponse get();
}
