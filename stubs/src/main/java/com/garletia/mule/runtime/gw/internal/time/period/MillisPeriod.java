// Stand-in for the gateway runtime's period counted in milliseconds.
package com.garletia.mule.runtime.gw.internal.time.period;

import com.garletia.mule.runtime.gw.api.time.period.Period;

public class MillisPeriod extends Period {

  public MillisPeriod(long millis) {
    super(millis);
  }
}
