// Stand-in for the gateway runtime's answer of the platform with an API's policies and agreements.
package com.garletia.mule.runtime.gw.client.model;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.util.List;

public interface ApiResponse {

  PolicySet getPolicySet();

  List<Sla> getSlas();

  TrackingInfo getTrackingInfo();

  boolean hasUpdates();

  int countPolicies();
}
