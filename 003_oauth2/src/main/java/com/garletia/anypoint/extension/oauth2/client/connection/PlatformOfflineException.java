/*
 * Checked exception that client providers throw when a lookup is treated as the platform being
 * unavailable.
 */
package com.garletia.anypoint.extension.oauth2.client.connection;

public class PlatformOfflineException extends Exception {
  public PlatformOfflineException() {}

  public PlatformOfflineException(Throwable e) {
    super(e);
  }
}
