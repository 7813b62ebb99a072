// Stand-in for the gateway runtime's lifecycle of one kind of interaction with the platform.
package com.garletia.mule.runtime.gw.deployment.platform.interaction;

public interface PlatformInteractionLifecycle {
}
