// Stand-in for the gateway runtime's listener that applies policies from the API registry folder.
package com.garletia.mule.runtime.gw.hdp.listener;

public interface HdpDeploymentListener {
}
