/*
 * JUnit rule that starts a GwHttpServer before each test, publishes its bound port under the given
 * system property, and removes the property and stops the server afterwards.
 */
package com.garletia.anypoint.tests.unit.rules;

import com.garletia.anypoint.tests.unit.servers.GwHttpServer;

import org.junit.rules.ExternalResource;

public class GwHttpServerRule extends ExternalResource
{
    private final String portSystemPropertyKey;
    private GwHttpServer simpleHttpServer;

    public GwHttpServerRule(final String portSystemPropertyKey)
    {
        this.portSystemPropertyKey = portSystemPropertyKey;
    }

    @Override
    public void before() throws Throwable
    {
        // Port 0 lets the operating system pick a free port, and getPort then reports the port
        // that was actually bound.
        simpleHttpServer = GwHttpServer.createServer(0).start();
        System.setProperty(portSystemPropertyKey, String.valueOf(simpleHttpServer.getPort()));
    }

    @Override
    public void after()
    {
        System.clearProperty(portSystemPropertyKey);
        simpleHttpServer.stop();
    }

    public GwHttpServer getHttpServer()
    {
        return simpleHttpServer;
    }
}
