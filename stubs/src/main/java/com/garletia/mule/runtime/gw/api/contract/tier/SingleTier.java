// Stand-in for the gateway runtime's tier: a number of requests per period.
package com.garletia.mule.runtime.gw.api.contract.tier;

public class SingleTier implements Tier {

  public SingleTier(int maximumRequests, long periodInMillis) {
  }
}
