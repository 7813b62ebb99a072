// Stand-in for the gateway runtime's expirable objects: wraps values so they expire a period after being stored.
package com.garletia.mule.runtime.gw.api.expirable;

import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public class ExpirableObjectFactory<T> {

  private final TimeFrameFactory timeFrameFactory;
  private final Period period;

  private ExpirableObjectFactory(TimeFrameFactory timeFrameFactory, Period period) {
    this.timeFrameFactory = timeFrameFactory;
    this.period = period;
  }

  public static <T> ExpirableObjectFactory<T> timeExpirableFactory(TimeFrameFactory timeFrameFactory, Period period) {
    return new ExpirableObjectFactory<>(timeFrameFactory, period);
  }

  public Expirable<T> create(T value) {
    return new Expirable<>(value, timeFrameFactory.endOf(period));
  }

  public boolean isExpired(Expirable<T> expirable) {
    return timeFrameFactory.isOver(expirable.expiresAt());
  }
}
