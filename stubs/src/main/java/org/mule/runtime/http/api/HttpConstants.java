// Stand-in for the runtime host's HTTP constants: the statuses the suites name.
package org.mule.runtime.http.api;

public class HttpConstants {

  public enum HttpStatus {
    OK(200), NOT_FOUND(404);

    private final int statusCode;

    HttpStatus(int statusCode) {
      this.statusCode = statusCode;
    }

    public int getStatusCode() {
      return statusCode;
    }
  }
}
