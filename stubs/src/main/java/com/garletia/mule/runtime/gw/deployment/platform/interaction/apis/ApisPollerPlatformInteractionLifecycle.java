// Stand-in for the gateway runtime's lifecycle that polls the platform for APIs.
package com.garletia.mule.runtime.gw.deployment.platform.interaction.apis;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;

public class ApisPollerPlatformInteractionLifecycle implements PlatformInteractionLifecycle {
}
