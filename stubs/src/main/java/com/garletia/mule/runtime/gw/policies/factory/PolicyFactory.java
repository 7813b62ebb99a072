// Stand-in for the gateway runtime's factory of policies.
package com.garletia.mule.runtime.gw.policies.factory;

public interface PolicyFactory {
}
