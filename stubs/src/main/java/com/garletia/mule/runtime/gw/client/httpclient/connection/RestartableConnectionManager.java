// Stand-in for the gateway runtime's connection manager that survives failed connects.
package com.garletia.mule.runtime.gw.client.httpclient.connection;

import org.apache.http.conn.HttpClientConnectionManager;

public interface RestartableConnectionManager extends HttpClientConnectionManager {
}
