// Stand-in for the gateway runtime's reflection helper: reads a private field, or a dotted path of fields, of an object.
package com.garletia.mule.runtime.gw.reflection;

import org.apache.commons.lang3.reflect.FieldUtils;

public class Inspector {

  private final Object target;

  public Inspector(Object target) {
    this.target = target;
  }

  /**
   * Reads "a.b" as field b of field a, searching each object's class and superclasses.
   */
  public <T> T read(String path) {
    return read(path, false);
  }

  /**
   * Same as read, but gives null when an object on the path is null.
   */
  public <T> T readNullSafe(String path) {
    return read(path, true);
  }

  @SuppressWarnings("unchecked")
  private <T> T read(String path, boolean nullSafe) {
    Object current = target;
    for (String field : path.split("\\.")) {
      if (current == null) {
        if (nullSafe) {
          return null;
        }
        throw new NullPointerException("Cannot read '" + field + "' of path '" + path + "' from null");
      }
      try {
        current = FieldUtils.readField(current, field, true);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return (T) current;
  }
}
