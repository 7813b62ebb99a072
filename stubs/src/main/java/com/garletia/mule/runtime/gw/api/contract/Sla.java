// Stand-in for the gateway runtime's service level agreement: an id and its tiers.
package com.garletia.mule.runtime.gw.api.contract;

import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.util.Arrays;
import java.util.List;

public class Sla {

  private final Integer id;
  private final List<Tier> tiers;

  public Sla(Integer id, List<Tier> tiers) {
    this.id = id;
    this.tiers = tiers;
  }

  public Sla(Integer id, Tier... tiers) {
    this(id, Arrays.asList(tiers));
  }

  public Integer id() {
    return id;
  }

  public List<Tier> flattened() {
    return tiers;
  }
}
