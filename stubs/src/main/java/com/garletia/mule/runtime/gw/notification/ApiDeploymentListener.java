// Stand-in for the gateway runtime's listener of API deployments.
package com.garletia.mule.runtime.gw.notification;

import com.garletia.mule.runtime.gw.model.Api;

public interface ApiDeploymentListener {

  void onApiDeploymentStart(Api api);

  void onApiDeploymentSuccess(Api api);

  void onApiUndeploymentStart(Api api);
}
