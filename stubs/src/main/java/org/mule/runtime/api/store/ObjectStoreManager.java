// Stand-in for the runtime host's object store API: hands out object stores by name.
package org.mule.runtime.api.store;

import java.io.Serializable;

public interface ObjectStoreManager {

  <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings);
}
