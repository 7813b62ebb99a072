/*
 * The status code and the body text of an answer from a test server.
 */
package com.garletia.anypoint.tests.http;

public interface HttpResponse
{
    int statusCode();

    String asString();
}
