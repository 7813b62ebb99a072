// Stand-in for the gateway runtime's test helper that overrides a private field: overrideVariable(name).in(target).with(value).
package com.garletia.mule.runtime.gw.reflection;

public class VariableOverride {

  private final String name;
  private Object target;

  private VariableOverride(String name) {
    this.name = name;
  }

  public static VariableOverride overrideVariable(String name) {
    return new VariableOverride(name);
  }

  public VariableOverride in(Object target) {
    this.target = target;
    return this;
  }

  public void with(Object value) {
    throw new UnsupportedOperationException("The gateway runtime's reflection helper is not here");
  }
}
