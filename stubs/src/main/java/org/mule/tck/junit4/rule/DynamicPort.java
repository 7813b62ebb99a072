// Stand-in for the runtime host's test rule that picks a free port when made and publishes it as a system property.
package org.mule.tck.junit4.rule;

public class DynamicPort extends SystemProperty {

  private static final FreePortFinder PORT_FINDER = new FreePortFinder(10000, 40000);

  private final int number;

  public DynamicPort(String name) {
    this(name, PORT_FINDER.find());
  }

  private DynamicPort(String name, int number) {
    super(name, Integer.toString(number));
    this.number = number;
  }

  public int getNumber() {
    return number;
  }
}
