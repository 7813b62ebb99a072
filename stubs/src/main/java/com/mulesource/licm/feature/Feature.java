// Stand-in for a licensed feature of the licence manager.
package com.mulesource.licm.feature;

public class Feature {

  private final String name;
  private final String description;

  public Feature(String name, String description) {
    this.name = name;
    this.description = description;
  }

  @Override
  public String toString() {
    return description + " (" + name + ")";
  }
}
