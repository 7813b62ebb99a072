// Stand-in for the gateway runtime's lifecycle of all its interactions with the platform (APIs, clients, keep alive).
package com.garletia.mule.runtime.gw.deployment.platform.interaction;

public class PlatformInteractionServicesLifecycle {
}
