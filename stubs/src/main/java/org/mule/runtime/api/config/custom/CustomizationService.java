// Stand-in for the runtime host's customization service: custom services an artifact is created with.
package org.mule.runtime.api.config.custom;

public interface CustomizationService {

  void registerCustomServiceImpl(String serviceId, Object serviceImpl);
}
