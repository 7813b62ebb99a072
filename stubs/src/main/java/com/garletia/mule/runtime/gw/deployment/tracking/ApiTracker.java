// Stand-in for the gateway runtime's tracker that registers APIs on the platform.
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;

import java.util.function.Supplier;

public class ApiTracker {

  public ApiTracker(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory sessionFactory,
                    Supplier<RecoverableExceptionMessageLogger> loggerFactory) {
  }
}
