// Stand-in for the gateway runtime's time API: a length of time.
package com.garletia.mule.runtime.gw.api.time.period;

import java.io.Serializable;

public class Period implements Serializable {

  private final long millis;

  private Period(long millis) {
    this.millis = millis;
  }

  public static Period seconds(long seconds) {
    return new Period(seconds * 1000);
  }

  public long toMillis() {
    return millis;
  }
}
