/*
 * Fixed limit value read through its two getters; nothing here checks that the request count or
 * the period is positive.
 */
package com.garletia.anypoint.tests.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * One limit of an SLA tier: at most maximumRequests per timePeriodInMilliseconds.
 */
@JsonAutoDetect()
public class FakeLimit {

  private final int maximumRequests;
  private final long timePeriodInMilliseconds;

  public FakeLimit(int maximumRequests, long timePeriodInMilliseconds) {
    this.maximumRequests = maximumRequests;
    this.timePeriodInMilliseconds = timePeriodInMilliseconds;
  }

  public int getMaximumRequests() {
    return maximumRequests;
  }

  public long getTimePeriodInMilliseconds() {
    return timePeriodInMilliseconds;
  }
}
