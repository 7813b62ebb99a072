// Stand-in for the runtime host's registry of services an artifact overrides.
package org.mule.runtime.api.config.custom;

public interface CustomizationService {

  void registerCustomServiceImpl(String serviceId, Object serviceImpl);
}
