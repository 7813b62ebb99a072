package com.garletia.anypoint.discovery.api;

import com.garletia.anypoint.discovery.api.version.ArtifactVersion;

import java.util.List;

/**
 * Provides all available versions of a product
 */
public interface RuntimeVersionProvider {

  List<ArtifactVersion> all();

  /**
   * Highest entry of all(); the Aether implementation throws at construction rather than return
   * none.
   */
  ArtifactVersion latest();
}
