/*
 * Runs the health check tests under a license without gateway entitlement and expects both the app
 * with an API and the app without one to be ready for traffic. Before the class, the license
 * manager factory's stored manager is reset by reflection. A non-evaluation key read from the
 * bundled no-gateway-entitlement license file is then installed, set to expire 36000 seconds (ten
 * hours) later. After the class, the key is uninstalled and the factory is reset again.
 */
package com.garletia.anypoint.test.initialization.healtcheck;

import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.licm.impl.MuleLicenseKey;

import java.time.Instant;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.rule.SystemProperty;

public class NoEntitlementGatewayHealthCheckInitializationTestCase extends GatewayHealthCheckInitializationTestCase {

    @ClassRule
    public static SystemProperty testingMode = new SystemProperty("mule.testingMode");

    @BeforeClass
    public static void setupLicense() throws LicenseKeyException {
        // Clears the stored manager first, so createLicenseManager builds one that installs this
        // key rather than reusing one left by earlier tests.
        cleanLicenseManagerFactory();

        MuleLicenseKey key = new MuleLicenseKey();
        key.setExpirationDate(Date.from(Instant.now().plusSeconds(36000)));
        key.setEvaluation(false);
        key.setLicenseKeyFile(NoEntitlementGatewayHealthCheckInitializationTestCase.class
                .getResource("/no-gateway-entitlement.lic")
                .getPath());
        LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
        licenseManager.install(key);
    }

    @AfterClass
    public static void clearLicense() throws LicenseKeyException {
        LicenseManagementFactory.getInstance().createLicenseManager("mule-ee").unInstall();
        // Resetting again after uninstalling keeps this license manager out of later test classes.
        cleanLicenseManagerFactory();
    }

    private static void cleanLicenseManagerFactory() {
        overrideVariable("muleEELicenceManager")
                .in(LicenseManagementFactory.getInstance())
                .with(null);
    }

    @Rule
    public RuleChain chain = RuleChain.outerRule(buildGatewayInstallation());

    @Test
    public void healthCheckStartsForAppWithoutApi() {
        deployJar(NO_API_APP);
        assertThat(trafficAllowed(NO_API_APP), is(true));
    }

    @Test
    public void healthCheckStartsForAppWitApi() {
        deployJar(API_APP);
        // Traffic is expected to be allowed even for the autodiscovery app, which without
        // credentials in the entitled case is not ready.
        assertThat(trafficAllowed(API_APP), is(true));
    }
}
