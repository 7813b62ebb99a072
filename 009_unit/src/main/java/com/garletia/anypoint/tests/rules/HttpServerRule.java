package com.garletia.anypoint.tests.rules;

import com.garletia.anypoint.tests.http.impl.SimpleHttpServer;

import org.junit.rules.ExternalResource;

/**
 * Starts a SimpleHttpServer on a free port for the rule's scope and publishes that port under the
 * given system property.
 */
public class HttpServerRule extends ExternalResource
{
    private final String portSystemPropertyKey;
    private SimpleHttpServer httpServer;

    public HttpServerRule(final String portSystemPropertyKey)
    {
        this.portSystemPropertyKey = portSystemPropertyKey;
    }

    @Override
    protected void before()
    {
        httpServer = new SimpleHttpServer().start();
        System.setProperty(portSystemPropertyKey, String.valueOf(httpServer.getPort()));
    }

    @Override
    protected void after()
    {
        System.clearProperty(portSystemPropertyKey);
        httpServer.stop();
    }

    public SimpleHttpServer getHttpServer()
    {
        return httpServer;
    }
}
