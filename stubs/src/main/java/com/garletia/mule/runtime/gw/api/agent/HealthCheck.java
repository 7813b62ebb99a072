// Stand-in for the gateway runtime's health check component.
package com.garletia.mule.runtime.gw.api.agent;

public interface HealthCheck {
}
