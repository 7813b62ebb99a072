/*
 * Checks a Mule enterprise license key for the API Gateway feature: the no-argument validate
 * obtains the "mule-ee" key from the license manager, then passes it to the key-taking validate,
 * which runs the feature check.
 */
package com.garletia.anypoint.license;

import com.mulesource.licm.EnterpriseLicenseKey;
import com.mulesource.licm.LicenseKeyException;
import com.mulesource.licm.LicenseManagementFactory;
import com.mulesource.licm.LicenseManager;
import com.mulesource.licm.feature.Feature;
import com.mulesource.licm.feature.FeatureValidator;

import de.schlichtherle.license.LicenseContentException;

public class GatewayEntitlementValidator {

	public static void validate(EnterpriseLicenseKey key) throws LicenseContentException
	{
		// A null key or an evaluation key skips the feature check and returns without throwing.
		if(key != null && !key.isEvaluation()){
			Feature apiGateway = new Feature("api-gateway","API Gateway");
			FeatureValidator featureValidator = new FeatureValidator(apiGateway);
			featureValidator.validate(key);
		}
	}
	
    public static void validate() throws LicenseKeyException, LicenseContentException
    {
    	 LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
    	 EnterpriseLicenseKey key = licenseManager.validate("mule-ee");
    	 GatewayEntitlementValidator.validate(key);
    }
   
}
