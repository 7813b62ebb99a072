// Stand-in for the gateway runtime's test helper that overrides a private field: overrideVariable(name).in(target).with(value).
package com.garletia.mule.runtime.gw.reflection;

public class VariableOverride {

  private VariableOverride() {
  }

  public static VariableOverride overrideVariable(String name) {
    return new VariableOverride();
  }

  public VariableOverride in(Object target) {
    return this;
  }

  public void with(Object value) {
    throw new UnsupportedOperationException("The gateway runtime's reflection helper is not here");
  }
}
