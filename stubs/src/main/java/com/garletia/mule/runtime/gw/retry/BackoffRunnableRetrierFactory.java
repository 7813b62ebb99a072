// Stand-in for the gateway runtime's factory of retriers with backoff; that runtime is not here.
package com.garletia.mule.runtime.gw.retry;

import com.garletia.anypoint.retry.RunnableRetrier;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

public class BackoffRunnableRetrierFactory {

  public BackoffRunnableRetrierFactory(GatewayConfiguration configuration) {
  }

  public RunnableRetrier<ApiKey> apiTrackerRetrier() {
    throw new UnsupportedOperationException("The gateway runtime's retriers are not here");
  }
}
