// Stand-in for the gateway runtime's metrics event as it is sent: metadata and the event.
package com.garletia.mule.runtime.gw.metrics.serialization.dto;

import com.garletia.mule.runtime.gw.metrics.event.Event;

public interface EventDto {

  EventMetadata getMetadata();

  Event getProperties();
}
