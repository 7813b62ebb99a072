// Stand-in for the gateway runtime's agreement of a client without tiers.
package com.garletia.mule.runtime.gw.api.contract;

import java.util.Collections;

public class NoSla extends Sla {

  public NoSla() {
    super(null, Collections.emptyList());
  }
}
