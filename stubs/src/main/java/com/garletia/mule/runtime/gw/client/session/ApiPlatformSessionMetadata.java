// Stand-in for the gateway runtime's record of the statuses a session got from the platform.
package com.garletia.mule.runtime.gw.client.session;

import java.util.List;

public interface ApiPlatformSessionMetadata {

  List<Integer> statusCodes();

  int getCount(int statusCode);
}
