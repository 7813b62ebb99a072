// Stand-in for the gateway runtime's time API: a source of the current moment.
package com.garletia.mule.runtime.gw.api.time.clock;

import com.garletia.mule.runtime.gw.api.time.DateTime;

public interface Clock {

  DateTime now();

  static Clock system() {
    return DateTime::now;
  }
}
