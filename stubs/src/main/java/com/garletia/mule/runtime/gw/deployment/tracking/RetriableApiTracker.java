// Stand-in for the gateway runtime's tracker that retries on deployment events; that runtime is not here.
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.anypoint.retry.RunnableRetrier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

public class RetriableApiTracker implements ApiDeploymentListener {

  public RetriableApiTracker(ApiTracker tracker, RunnableRetrier<ApiKey> retrier) {
  }

  @Override
  public void onApiDeploymentStart(Api api) {
    throw new UnsupportedOperationException("The gateway runtime's tracker is not here");
  }

  @Override
  public void onApiDeploymentSuccess(Api api) {
    throw new UnsupportedOperationException("The gateway runtime's tracker is not here");
  }

  @Override
  public void onApiUndeploymentStart(Api api) {
    throw new UnsupportedOperationException("The gateway runtime's tracker is not here");
  }
}
