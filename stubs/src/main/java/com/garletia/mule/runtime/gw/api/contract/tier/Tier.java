// Stand-in for the gateway runtime's rate limit tier.
package com.garletia.mule.runtime.gw.api.contract.tier;

public interface Tier {
}
