// Stand-in for the runtime host's factory of named locks.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {

  Lock createLock(String lockId);
}
