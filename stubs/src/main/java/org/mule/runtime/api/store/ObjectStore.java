// Stand-in for the runtime host's object store API: a named key-value store.
package org.mule.runtime.api.store;

import java.util.List;
import java.util.Map;

public interface ObjectStore<T> {

  boolean contains(String key) throws ObjectStoreException;

  void store(String key, T value) throws ObjectStoreException;

  T retrieve(String key) throws ObjectStoreException;

  T remove(String key) throws ObjectStoreException;

  boolean isPersistent();

  List<String> allKeys() throws ObjectStoreException;

  Map<String, T> retrieveAll() throws ObjectStoreException;
}
