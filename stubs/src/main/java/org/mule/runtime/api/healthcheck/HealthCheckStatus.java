// Stand-in for the runtime host's result of a health check.
package org.mule.runtime.api.healthcheck;

public interface HealthCheckStatus {

  boolean isReady();
}
