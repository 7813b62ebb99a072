// Stand-in for the runtime host's lifecycle interface of objects that release what they hold.
package org.mule.runtime.api.lifecycle;

public interface Disposable {

  void dispose();
}
