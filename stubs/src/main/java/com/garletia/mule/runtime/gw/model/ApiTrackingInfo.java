// Stand-in for the gateway runtime's tracking state of an API the platform knows.
package com.garletia.mule.runtime.gw.model;

public interface ApiTrackingInfo extends TrackingInfo {
}
