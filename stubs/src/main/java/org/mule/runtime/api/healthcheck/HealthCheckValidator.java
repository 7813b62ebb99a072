// Stand-in for the runtime host's health check of an application.
package org.mule.runtime.api.healthcheck;

public interface HealthCheckValidator {

  HealthCheckStatus ready();
}
