/*
 * Reads the client cache settings from JVM system properties on every call and falls back to
 * defaults when a value is absent or invalid.
 */
package com.garletia.anypoint.extension.oauth2.client.provider.config;

import com.garletia.mule.runtime.gw.api.time.period.Period;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2Configuration {

  private static final String CACHE_TTL = "anypoint.oauth_provider.cache_ttl_days";
  private static final String PERSISTENCE_ENABLED = "anypoint.oauth_provider.cache_persistence_enabled";

  private final static Logger LOGGER = LoggerFactory.getLogger(OAuth2Configuration.class);

  public Period expirationPeriod() {
    try {
      Float days = Float.valueOf(System.getProperty(CACHE_TTL, "30"));
      // Zero or negative days fall back to 30, and an unparsable value also falls back to 30
      // through the catch below.
      if (days <= 0f) {
        logInvalidNumber();
        days = 30f;
      }
      return secondsPeriod(days);
    } catch (NumberFormatException e) {
      logInvalidNumber();
      return secondsPeriod(30f);
    }
  }

  public boolean persistenceEnabled() {
    // Any value other than "true", in any case, disables persistence; a missing property means
    // enabled.
    return Boolean.valueOf(System.getProperty(PERSISTENCE_ENABLED, "true").toLowerCase().trim());
  }

  protected void logInvalidNumber() {
    LOGGER.error("OAuth2 cache TTL is not a valid positive floating number, default value of 30 days will be used.");
  }

  protected  Period secondsPeriod(Float days){
    // Converts days to whole seconds by truncation: 1.5 days gives 129600 seconds, and 0.00001
    // days gives 0.
    return Period.seconds((long) Math.abs(86400 * days));
  }

}
