/*
 * Pairs a runtime id with a payload string; both are set once in the constructor and only read
 * afterwards.
 */
package com.garletia.anypoint.tests.infrastructure.model;

public class KeepAliveEvent {

  private String runtimeId;
  private String payload;

  public KeepAliveEvent(String runtimeId, String payload) {

    this.runtimeId = runtimeId;
    this.payload = payload;
  }

  public String getRuntimeId() {
    return runtimeId;
  }

  public String getPayload() {
    return payload;
  }
}
