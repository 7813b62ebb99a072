// Stand-in for the gateway runtime's answer of the platform: the status and the parsed entity.
package com.garletia.mule.runtime.gw.client.response;

public interface PlatformResponse {

  int statusCode();

  Object entity();
}
