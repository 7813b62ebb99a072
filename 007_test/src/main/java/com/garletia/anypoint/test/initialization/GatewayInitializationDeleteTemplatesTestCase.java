/*
 * Checks that a gateway started with the delete-unused-templates flag keeps only the policy
 * template that a stored policy definition uses. Building the rule chain calls
 * buildGatewayInstallation, which seeds the fake platform model and builds an installation with
 * two templates but one definition. The chain then starts the fake API server, sets the base URI
 * and delete flag, and runs the installation. The test calls /main, expects the stored policy
 * payload back, and inspects the template store and template folders on disk. tearDown clears the
 * fake model and resets the fake server so later test classes start from empty state.
 */
package com.garletia.anypoint.test.initialization;

import static com.google.common.collect.ImmutableSortedMap.of;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation.builder;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static com.garletia.anypoint.tests.infrastructure.model.FakePolicyTemplateKey.from;
import static java.util.Collections.emptyList;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.http.HttpResponse;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateAssets;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.rule.SystemProperty;

public class GatewayInitializationDeleteTemplatesTestCase extends AbstractGatewayInitializationTestCase {
    /**
     * Value given to the policy's "payload" setting; getting it back from /main shows that the
     * stored policy was applied to the app.
     */
    private static final String STORED_POLICY_PAYLOAD = "storedPolicyPayload";

    /**
     * Points the gateway's platform client at the fake API server, which listens on apiPort under
     * the /test path.
     */
    private SystemProperty platformUri = new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    /**
     * With this flag on, the two installed templates should be reduced to the one referenced by
     * the policy definition.
     */
    private SystemProperty deleteTemplates = new SystemProperty("anypoint.platform.delete_unused_templates_on_start", "true");
    /**
     * Static, so the app artifact is built once and shared by every instance of the test class.
     */
    private static Artifact application = buildTestApplication("app", "poller/mule-config.xml");
    private FakeApiServerRule apiServer = new FakeApiServerRule(apiPort.getNumber());

    @Rule
    public RuleChain chain;

    {
        // Rules run outside-in: the fake server starts first and stops last, and both system
        // properties are set before the installation rule starts the gateway and cleared after it
        // stops.
        chain = RuleChain.outerRule(apiServer)
                         .around(platformUri)
                         .around(deleteTemplates)
                         .around(buildGatewayInstallation());
    }

    private HttpRequest request;

    {
        // Instance initializers run in textual order, so this runs after the chain is built; port
        // comes from the base class and is the app's HTTP listener.
        request = request(port.getNumber(), "/main");
    }

    @After
    public void tearDown() {
        // Both the model and the fake server hold static state, so they must be reset here or
        // later tests would see this test's API and policy.
        fakeModel().clear();
        FakeApiServer.reset();
    }

    @Test
    public void pollersStarted() {
        final HttpResponse response = request.get();
        assertThat(response.asString(),
                   is(STORED_POLICY_PAYLOAD));

        // A fresh store reads the templates present on disk after startup, so the size of 1 shows
        // the second template was removed.
        final List<PolicyTemplateAssets> templateAssets = new PolicyTemplateStore().getAllTemplateAssets();
        assertThat(templateAssets, hasSize(1));
        assertThat(templateAssets.get(0).getTemplateName(), is(POLICY_TEMPLATE_KEY.getName()));
        // The kept template must still have its jar, its YAML and its extracted jar folder, so
        // deleting unused templates must not touch them.
        assertThat(templateAssets.get(0).getTemplateJarFile().exists(), is(true));
        assertThat(templateAssets.get(0).getTemplateYamlFile().exists(), is(true));
        assertThat(templateAssets.get(0).getTemplateExtractedJarFolder().exists(), is(true));
        assertThat(PolicyFolders.getPolicyTemplatesFolder().list(), arrayWithSize(2)); // checking the temp folder inside
        // The temp folder inside the templates folder is expected to hold exactly one entry.
        assertThat(PolicyFolders.getPolicyTemplatesTempFolder().list(), arrayWithSize(1));
    }

    /**
     * Called from the instance initializer while the rule chain is built, so the fake model is
     * seeded before the fake server rule starts; it also assigns the inherited installation field.
     */
    private TestRule buildGatewayInstallation() {

        // ImmutableSortedMap.of builds a one-entry map, payload to storedPolicyPayload, shared by
        // the fake platform policy and the stored definition.
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(of("payload", STORED_POLICY_PAYLOAD));

        // Registers API 1 on the fake platform with policy 1 on POLICY_TEMPLATE_KEY, so the
        // platform reports the same policy as the stored definition.
        fakeModel().createApi(1L)
                   .addPolicy(
                           new FakePolicy(1,
                                          from(POLICY_TEMPLATE_KEY),
                                          policyConfiguration.getConfiguration()));

        // Both templates share the same XML and YAML and differ only in key; only
        // POLICY_TEMPLATE_KEY is referenced, so POLICY_TEMPLATE_KEY_2 is the one expected to be
        // deleted.
        installation = builder().withApplications(application)
                                .withPolicyTemplates(
                                        buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-template.xml", "/client/policy-template.yaml"),
                                        buildTestPolicyTemplate(POLICY_TEMPLATE_KEY_2, "client/policy-template.xml", "/client/policy-template.yaml"))
                                .withPolicyDefinitions(new PolicyDefinition("1", POLICY_TEMPLATE_KEY, API_KEY, emptyList(),
                                                                            1, policyConfiguration))
                                .gateKeeperDisabled().build(); // disable gatekeeper so no requests will be made
        // to the server

        return installation;
    }
}
