// Stand-in for the gateway runtime's factory of platform sessions.
package com.garletia.mule.runtime.gw.client.session.factory;

import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;

public interface ApiPlatformSessionFactory {

  ApiPlatformSession create();
}
