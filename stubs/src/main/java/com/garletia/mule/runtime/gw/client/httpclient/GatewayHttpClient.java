// Stand-in for the gateway runtime's HTTP client to the platform.
package com.garletia.mule.runtime.gw.client.httpclient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface GatewayHttpClient {

  HttpResponse execute(HttpRequestBase request) throws IOException;
}
