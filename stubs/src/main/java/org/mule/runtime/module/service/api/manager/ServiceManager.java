// Stand-in for the runtime host's manager of the services it started.
package org.mule.runtime.module.service.api.manager;

import java.util.List;

public interface ServiceManager {

  List<Object> getServices();
}
