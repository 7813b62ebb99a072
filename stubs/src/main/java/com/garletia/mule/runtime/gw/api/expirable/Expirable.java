// Stand-in for the gateway runtime's expirable objects: a value with the moment it expires.
package com.garletia.mule.runtime.gw.api.expirable;

import com.garletia.mule.runtime.gw.api.time.DateTime;

import java.io.Serializable;

public class Expirable<T> implements Serializable {

  private final T value;
  private final DateTime expiresAt;

  Expirable(T value, DateTime expiresAt) {
    this.value = value;
    this.expiresAt = expiresAt;
  }

  public T value() {
    return value;
  }

  DateTime expiresAt() {
    return expiresAt;
  }
}
