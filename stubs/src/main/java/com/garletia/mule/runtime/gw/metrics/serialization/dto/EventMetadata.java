// Stand-in for the gateway runtime's metadata of a sent metrics event.
package com.garletia.mule.runtime.gw.metrics.serialization.dto;

public interface EventMetadata {

  String getOrganizationId();

  String getRuntimeId();
}
