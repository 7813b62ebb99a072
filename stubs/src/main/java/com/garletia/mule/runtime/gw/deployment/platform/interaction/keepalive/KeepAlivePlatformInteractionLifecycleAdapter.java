// Stand-in for the gateway runtime's lifecycle that keeps the platform told the gateway is alive.
package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;

public class KeepAlivePlatformInteractionLifecycleAdapter implements PlatformInteractionLifecycle {
}
