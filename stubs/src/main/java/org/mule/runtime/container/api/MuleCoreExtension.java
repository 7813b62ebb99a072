// Stand-in for the runtime host's core extension: a module the server starts with, started and stopped with it.
package org.mule.runtime.container.api;

public interface MuleCoreExtension {

  default void start() {}

  default void stop() {}
}
