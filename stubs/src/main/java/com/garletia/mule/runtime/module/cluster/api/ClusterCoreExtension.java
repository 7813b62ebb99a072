// Stand-in for the host's cluster extension: gives the cluster this node belongs to.
package com.garletia.mule.runtime.module.cluster.api;

import org.mule.runtime.container.api.MuleCoreExtension;

public interface ClusterCoreExtension extends MuleCoreExtension {

  ClusterManager getClusterManager();
}
