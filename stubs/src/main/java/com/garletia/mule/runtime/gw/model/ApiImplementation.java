// Stand-in for the gateway runtime's record of the application that implements an API.
package com.garletia.mule.runtime.gw.model;

public interface ApiImplementation {

  String getArtifactName();
}
