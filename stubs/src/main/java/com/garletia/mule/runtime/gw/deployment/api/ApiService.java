// Stand-in for the gateway runtime's API service: the APIs the deployed applications declare.
package com.garletia.mule.runtime.gw.deployment.api;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.List;
import java.util.Optional;

public interface ApiService {

  Optional<Api> get(ApiKey apiKey);

  List<Api> getApis();

  void addDeploymentListener(ApiDeploymentListener listener);
}
