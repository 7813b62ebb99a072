// Stand-in for the runtime host's core extension: a module the server starts with.
package org.mule.runtime.container.api;

public interface MuleCoreExtension {
}
