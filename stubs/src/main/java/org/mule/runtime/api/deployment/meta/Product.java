// Stand-in for the runtime host's deployment metadata: the product edition an artifact needs.
package org.mule.runtime.api.deployment.meta;

public enum Product {
  MULE_EE, MULE
}
