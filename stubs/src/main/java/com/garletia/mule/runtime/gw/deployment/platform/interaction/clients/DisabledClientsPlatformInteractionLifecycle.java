// Stand-in for the gateway runtime's clients lifecycle when polling for clients is disabled.
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;

public class DisabledClientsPlatformInteractionLifecycle implements PlatformInteractionLifecycle {
}
