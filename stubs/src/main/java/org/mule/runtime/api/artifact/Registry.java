// Stand-in for the runtime host's registry of an artifact: the objects it created, by name or by type.
package org.mule.runtime.api.artifact;

import java.util.Optional;

public interface Registry {

  <T> Optional<T> lookupByName(String name);

  <T> Optional<T> lookupByType(Class<T> type);
}
