// Stand-in for the runtime host's deployment metadata: which loader reads an artifact's bundle or class loader model, with its attributes.
package org.mule.runtime.api.deployment.meta;

import java.util.Map;

public class MuleArtifactLoaderDescriptor {

  private final String id;
  private final Map<String, Object> attributes;

  public MuleArtifactLoaderDescriptor(String id, Map<String, Object> attributes) {
    this.id = id;
    this.attributes = attributes;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
