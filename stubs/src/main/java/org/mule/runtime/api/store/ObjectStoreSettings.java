// Stand-in for the runtime host's object store API: the settings a store is created with.
package org.mule.runtime.api.store;

public class ObjectStoreSettings {

  private final boolean persistent;

  private ObjectStoreSettings(boolean persistent) {
    this.persistent = persistent;
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean isPersistent() {
    return persistent;
  }

  public static class Builder {

    private boolean persistent;

    // Store-level expiry is not kept: the in-memory store never expires entries by itself.
    public Builder entryTtl(Long entryTtl) {
      return this;
    }

    public Builder expirationInterval(Long expirationInterval) {
      return this;
    }

    public Builder persistent(boolean persistent) {
      this.persistent = persistent;
      return this;
    }

    public ObjectStoreSettings build() {
      return new ObjectStoreSettings(persistent);
    }
  }
}
