// Stand-in for the gateway runtime's policy definition: a template applied to an API, in an order, with a configuration.
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.util.List;
import java.util.Map;

public class PolicyDefinition {

  private final String id;
  private final PolicyTemplateKey templateKey;
  private final List<HttpResourcePointcut> httpResourcePointcuts;
  private final int order;
  private final PolicyConfiguration configurationData;

  public PolicyDefinition(String id, PolicyTemplateKey templateKey, ApiKey apiKey,
                          List<HttpResourcePointcut> httpResourcePointcuts, int order,
                          PolicyConfiguration configurationData) {
    this.id = id;
    this.templateKey = templateKey;
    this.httpResourcePointcuts = httpResourcePointcuts;
    this.order = order;
    this.configurationData = configurationData;
  }

  public PolicyDefinition(String id, PolicyTemplateKey templateKey, ApiKey apiKey,
                          List<HttpResourcePointcut> httpResourcePointcuts, int order,
                          Map<String, Object> configuration) {
    this(id, templateKey, apiKey, httpResourcePointcuts, order, new PolicyConfiguration(configuration));
  }

  public String getId() {
    return id;
  }

  public PolicyTemplateKey getTemplateKey() {
    return templateKey;
  }

  public List<HttpResourcePointcut> getHttpResourcePointcuts() {
    return httpResourcePointcuts;
  }

  public int getOrder() {
    return order;
  }

  public PolicyConfiguration getConfigurationData() {
    return configurationData;
  }
}
