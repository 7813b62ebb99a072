package com.garletia.anypoint.tests;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

/**
 * The API ids and policy template keys the integration suites share. The ids are those the fake
 * platform's APIs are created under.
 */
public final class PolicyTestValuesConstants
{
    public static final ApiKey API_KEY = new ApiKey(1L);
    public static final ApiKey API_KEY_2 = new ApiKey(2L);
    public static final ApiKey API_KEY_3 = new ApiKey(3L);

    public static final PolicyTemplateKey POLICY_TEMPLATE_KEY = new PolicyTemplateKey("groupId", "assetId", "1.0.0");
    public static final PolicyTemplateKey POLICY_TEMPLATE_KEY_2 = new PolicyTemplateKey("groupId", "anotherAssetId", "1.0.0");

    private PolicyTestValuesConstants()
    {
    }
}
