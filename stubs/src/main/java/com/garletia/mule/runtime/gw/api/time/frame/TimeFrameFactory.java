// Stand-in for the gateway runtime's time API: time frames of a given length that start when asked for.
package com.garletia.mule.runtime.gw.api.time.frame;

import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public class TimeFrameFactory {

  private final Clock clock;

  private TimeFrameFactory(Clock clock) {
    this.clock = clock;
  }

  /**
   * Frames are read on the given clock; the moment the factory is built only marks its origin.
   */
  public static TimeFrameFactory fixed(Clock clock, DateTime origin) {
    return new TimeFrameFactory(clock);
  }

  /**
   * The end of a frame of the given length that starts now.
   */
  public DateTime endOf(Period period) {
    return clock.now().plus(period);
  }

  public boolean isOver(DateTime end) {
    return !clock.now().isBefore(end);
  }
}
