// Stand-in for the gateway runtime's lifecycle that polls the platform for clients.
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;

public class ClientsPlatformInteractionLifecycleAdapter implements PlatformInteractionLifecycle {
}
