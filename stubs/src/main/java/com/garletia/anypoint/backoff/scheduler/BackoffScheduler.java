// Stand-in for the backoff library's scheduler: the type the gateway's pollers and retriers schedule with.
package com.garletia.anypoint.backoff.scheduler;

public interface BackoffScheduler {
}
