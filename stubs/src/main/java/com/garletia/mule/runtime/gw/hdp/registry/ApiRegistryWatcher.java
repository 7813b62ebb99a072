// Stand-in for the gateway runtime's watcher of an application's API registry file.
package com.garletia.mule.runtime.gw.hdp.registry;

public interface ApiRegistryWatcher {
}
