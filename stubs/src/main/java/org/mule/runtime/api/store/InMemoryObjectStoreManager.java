// Stand-in for the runtime host's object store manager: one in-memory store per name.
package org.mule.runtime.api.store;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryObjectStoreManager implements ObjectStoreManager {

  private final Map<String, ObjectStore<?>> stores = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings) {
    return (T) stores.computeIfAbsent(name, n -> new InMemoryObjectStore<>(settings.isPersistent()));
  }

  private static class InMemoryObjectStore<T> implements ObjectStore<T> {

    private final Map<String, T> entries = new ConcurrentHashMap<>();
    /**
     * This is only reported back: entries stay in memory even when it is true, unlike Mule's
     * persistent stores.
     */
    private final boolean persistent;

    InMemoryObjectStore(boolean persistent) {
      this.persistent = persistent;
    }

    @Override
    public boolean contains(String key) {
      return entries.containsKey(key);
    }

    @Override
    public void store(String key, T value) {
      // Overwrites an entry already under the key, where Mule's object stores throw
      // ObjectAlreadyExistsException.
      entries.put(key, value);
    }

    @Override
    public T retrieve(String key) throws ObjectDoesNotExistException {
      T value = entries.get(key);
      if (value == null) {
        throw new ObjectDoesNotExistException(createStaticMessage(key + " does not exist"));
      }
      return value;
    }

    @Override
    public T remove(String key) throws ObjectDoesNotExistException {
      T value = retrieve(key);
      entries.remove(key);
      return value;
    }

    @Override
    public boolean isPersistent() {
      return persistent;
    }

    @Override
    public List<String> allKeys() {
      return new ArrayList<>(entries.keySet());
    }

    @Override
    public Map<String, T> retrieveAll() {
      return new HashMap<>(entries);
    }
  }
}
