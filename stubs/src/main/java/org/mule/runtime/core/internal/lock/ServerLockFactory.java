// Stand-in for the runtime host's factory of server-wide locks.
package org.mule.runtime.core.internal.lock;

public class ServerLockFactory {
}
