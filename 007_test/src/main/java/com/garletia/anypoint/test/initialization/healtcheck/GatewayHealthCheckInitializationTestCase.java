/*
 * Shared base for the health check initialization tests. It holds two test apps, one built from a
 * config with an API and one from a config without. It also holds a gateway installation that
 * subclasses must create through buildGatewayInstallation inside their rule chain before deployJar
 * or trafficAllowed is used. trafficAllowed finds the deployed app by artifact name and asks its
 * registered HealthCheckValidator whether it is ready.
 */
package com.garletia.anypoint.test.initialization.healtcheck;

import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;

import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;

import org.junit.ClassRule;
import org.mule.runtime.api.healthcheck.HealthCheckValidator;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public abstract class GatewayHealthCheckInitializationTestCase extends AbstractMuleTestCase {

    protected static final Artifact API_APP = buildTestApplication("app", "poller/mule-config.xml");

    protected static final Artifact NO_API_APP = buildTestApplication("app2", "poller/mule-config-no-api.xml");

    @ClassRule
    public static DynamicPort port = new DynamicPort("port");

    protected FakeGatewayInstallation installation;

    protected FakeGatewayInstallation buildGatewayInstallation() {
        // Stores the installation in the field as well as returning it for the rule chain, so test
        // methods can reach its server once the rule has started it.
        installation = FakeGatewayInstallation
                .builder()
                .disabled()
                .build();
        return installation;
    }

    protected void deployJar(Artifact applicationJar) {
        installation.getServer().deployApplications(applicationJar);
    }

    protected boolean trafficAllowed(Artifact applicationJar) {
        // Yields false when no deployed app has the artifact's name or its registry has no
        // HealthCheckValidator, so false does not tell "not ready" apart from "absent".
        return installation.getServer().getDeploymentService().getApplications().stream()
                .filter(app -> app.getArtifactName().equals(applicationJar.getName()))
                .findFirst()
                .flatMap(app -> app.getRegistry().lookupByType(HealthCheckValidator.class))
                .map(healthCheckValidator -> healthCheckValidator.ready().isReady())
                .orElse(false);
    }
}
