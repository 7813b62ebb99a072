// Stand-in for the gateway runtime's pointcut of a policy: the HTTP method and path it applies to.
package com.garletia.mule.runtime.gw.model;

public class HttpResourcePointcut {

  private final String path;
  private final String method;

  public HttpResourcePointcut(String path, String method) {
    this.path = path;
    this.method = method;
  }

  public String getPath() {
    return path;
  }

  public String getMethod() {
    return method;
  }
}
