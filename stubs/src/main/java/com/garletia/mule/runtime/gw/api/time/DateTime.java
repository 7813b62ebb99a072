// Stand-in for the gateway runtime's time API: a moment, in milliseconds since the epoch.
package com.garletia.mule.runtime.gw.api.time;

import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.io.Serializable;

public class DateTime implements Serializable {

  private final long millis;

  private DateTime(long millis) {
    this.millis = millis;
  }

  public static DateTime now() {
    return new DateTime(System.currentTimeMillis());
  }

  public DateTime plus(Period period) {
    return new DateTime(millis + period.toMillis());
  }

  public boolean isBefore(DateTime other) {
    return millis < other.millis;
  }
}
