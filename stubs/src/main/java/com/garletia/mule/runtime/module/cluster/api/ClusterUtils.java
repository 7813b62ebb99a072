// Stand-in for the host's cluster helpers: creates the cluster extension.
package com.garletia.mule.runtime.module.cluster.api;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import java.util.Properties;

import org.mule.runtime.container.api.MuleCoreExtension;

public class ClusterUtils {

  /**
   * @param properties the cluster settings; the stand-in's extension reads none
   */
  public static MuleCoreExtension createClusterCoreExtension(Properties properties) {
    return new HazelcastClusterCoreExtension();
  }
}
