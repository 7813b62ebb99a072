// Stand-in for the host's manager of the Hazelcast instance that backs its cluster.
package com.garletia.mule.runtime.module.cluster.internal;

public interface HazelcastManager {
}
