// Stand-in for the runtime host's connection API: a provider whose connection the host keeps and reuses.
package org.mule.runtime.api.connection;

public interface CachedConnectionProvider<C> {

  C connect();

  void disconnect(C connection);

  ConnectionValidationResult validate(C connection);
}
