// Stand-in for the gateway runtime's settings of its platform client.
package com.garletia.mule.runtime.gw.api.config;

import com.garletia.mule.runtime.gw.internal.time.period.MillisPeriod;

public interface PlatformClientConfiguration {

  String getPlatformUri();

  String getAnalyticsUri();

  String getPolicyTemplateSource();

  String getClientId();

  String getClientSecret();

  String getProxyHost();

  int getProxyPort();

  String getProxyUserName();

  String getProxyPassword();

  MillisPeriod getConnectTimeout();

  MillisPeriod getReadTimeout();

  MillisPeriod getRequestTimeout();
}
