// Stand-in for the gateway runtime's expirable object store: keeps values as Expirables, drops them once expired.
package com.garletia.mule.runtime.gw.api.expirable.os;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.gw.api.expirable.Expirable;
import com.garletia.mule.runtime.gw.api.expirable.ExpirableObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class ExpirableObjectStore<T> implements ObjectStore<T> {

  private final ObjectStore<Expirable<T>> store;
  private final ExpirableObjectFactory<T> factory;

  public ExpirableObjectStore(ObjectStore<Expirable<T>> store, ExpirableObjectFactory<T> factory) {
    this.store = store;
    this.factory = factory;
  }

  /**
   * An expired entry reads as absent and is dropped from the store.
   */
  @Override
  public boolean contains(String key) throws ObjectStoreException {
    if (!store.contains(key)) {
      return false;
    }
    if (factory.isExpired(store.retrieve(key))) {
      store.remove(key);
      return false;
    }
    return true;
  }

  @Override
  public void store(String key, T value) throws ObjectStoreException {
    store.store(key, factory.create(value));
  }

  @Override
  public T retrieve(String key) throws ObjectStoreException {
    if (!contains(key)) {
      throw new ObjectDoesNotExistException(createStaticMessage(key + " does not exist"));
    }
    return store.retrieve(key).value();
  }

  @Override
  public T remove(String key) throws ObjectStoreException {
    return store.remove(key).value();
  }

  @Override
  public boolean isPersistent() {
    return store.isPersistent();
  }

  @Override
  public List<String> allKeys() throws ObjectStoreException {
    List<String> keys = new ArrayList<>();
    for (String key : store.allKeys()) {
      if (contains(key)) {
        keys.add(key);
      }
    }
    return keys;
  }

  @Override
  public Map<String, T> retrieveAll() throws ObjectStoreException {
    Map<String, T> values = new HashMap<>();
    for (String key : allKeys()) {
      values.put(key, store.retrieve(key).value());
    }
    return values;
  }
}
