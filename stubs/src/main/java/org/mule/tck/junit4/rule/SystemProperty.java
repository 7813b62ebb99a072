// Stand-in for the runtime host's test rule that sets a system property (or clears it, for a null value) and restores it after.
package org.mule.tck.junit4.rule;

import org.junit.rules.ExternalResource;

public class SystemProperty extends ExternalResource {

  private final String name;
  private final String value;
  private String previous;

  public SystemProperty(String name) {
    this(name, null);
  }

  public SystemProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  protected void before() {
    previous = value == null ? System.clearProperty(name) : System.setProperty(name, value);
  }

  @Override
  protected void after() {
    if (previous == null) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, previous);
    }
  }
}
