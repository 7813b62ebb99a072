// Stand-in for the runtime host's test kit port finder: hands out ports of a range that can be bound now.
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class FreePortFinder {

  private final int minPortNumber;
  private final int maxPortNumber;
  private final Set<Integer> locked = new HashSet<>();

  public FreePortFinder(int minPortNumber, int maxPortNumber) {
    this.minPortNumber = minPortNumber;
    this.maxPortNumber = maxPortNumber;
  }

  public synchronized Integer find() {
    for (int i = 0; i <= maxPortNumber - minPortNumber; i++) {
      int port = ThreadLocalRandom.current().nextInt(minPortNumber, maxPortNumber + 1);
      if (port > 0 && !locked.contains(port) && isFree(port)) {
        locked.add(port);
        return port;
      }
    }
    throw new IllegalStateException("No free port between " + minPortNumber + " and " + maxPortNumber);
  }

  public synchronized void releasePort(int port) {
    locked.remove(port);
  }

  private static boolean isFree(int port) {
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
