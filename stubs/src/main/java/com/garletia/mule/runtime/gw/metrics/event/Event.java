// Stand-in for the gateway runtime's metrics event.
package com.garletia.mule.runtime.gw.metrics.event;

public interface Event {
}
