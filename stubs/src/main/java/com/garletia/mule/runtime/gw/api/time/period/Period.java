// Stand-in for the gateway runtime's time API: a length of time.
package com.garletia.mule.runtime.gw.api.time.period;

import com.garletia.mule.runtime.gw.internal.time.period.MillisPeriod;

import java.io.Serializable;

public class Period implements Serializable {

  private final long millis;

  protected Period(long millis) {
    this.millis = millis;
  }

  public static Period seconds(long seconds) {
    return new Period(seconds * 1000);
  }

  public static MillisPeriod millis(long millis) {
    return new MillisPeriod(millis);
  }

  public long toMillis() {
    return millis;
  }
}
