// Stand-in for the runtime host's I/O helpers: finds a resource with the class loader of the calling class.
package org.mule.runtime.core.api.util;

import java.net.URL;

public class IOUtils {

  public static URL getResourceAsUrl(String resourceName, Class<?> callingClass) {
    return callingClass.getClassLoader().getResource(resourceName);
  }
}
