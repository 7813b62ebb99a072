// Stand-in for the gateway runtime's API key: the numeric id of an API, as a value.
package com.garletia.mule.runtime.gw.api.key;

import java.util.Objects;

public class ApiKey {

  private final Long id;

  public ApiKey(Long id) {
    this.id = id;
  }

  public Long id() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ApiKey && Objects.equals(id, ((ApiKey) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
