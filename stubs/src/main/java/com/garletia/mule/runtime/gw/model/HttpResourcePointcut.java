// Stand-in for the gateway runtime's pointcut of a policy: the HTTP method and path it applies to.
package com.garletia.mule.runtime.gw.model;

public interface HttpResourcePointcut {

  String getPath();

  String getMethod();
}
