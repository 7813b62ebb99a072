// Stand-in for the gateway runtime's analytics extension of the host.
package com.garletia.mule.runtime.gw.analytics;

import org.mule.runtime.container.api.MuleCoreExtension;

public class AnalyticsCoreExtension implements MuleCoreExtension {
}
