/*
 * Integration tests that check that a gateway application keeps its offline policy and its
 * contracts across a redeploy and across a stop and start, and loses both on undeploy. A rule
 * chain sets ports and system properties, starts a fake platform server on the port the platform
 * base URI points at, and builds a fake gateway installation with one application and one policy
 * template. Before each test, an offline policy definition is copied into the offline policies
 * folder. Each test checks the policy through the app's HTTP response and checks contracts through
 * the shared test framework, acts on the deployment service, then checks again.
 */
package com.garletia.anypoint.test.api.deployment;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.anypoint.tests.infrastructure.CountProber.descriptiveCountProber;
import static com.garletia.anypoint.tita.TestDependencies.contractsExtensionDependency;
import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.getOfflinePoliciesFolder;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.test.ContractsTestFramework;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class ApiDeploymentTestCase extends AbstractMuleTestCase {

    /**
     * The part of this name before its first dot, "policy-definition", is the folder name that the
     * undeploy test looks for under the Mule home's policies directory.
     */
    private static final String POLICY_DEFINITION_FILE = "policy-definition.json";

    private static DynamicPort servicePopulationPort = new DynamicPort("service-population-port");
    /**
     * Its value is the exact response body that checkDeployedPolicy waits for.
     */
    private static SystemProperty policyPayload = new SystemProperty("policyPayload", "Payload");
    /**
     * These two properties are set for each test by the rule chain and override the policy and
     * client poll frequencies while the test runs.
     */
    private static SystemProperty apiPollingFrequency = new SystemProperty("anypoint.platform.poll_policies_freq", "3");
    private static SystemProperty clientsPollingFrequency = new SystemProperty("anypoint.platform.poll_clients_freq", "3");

    private static Artifact application = buildTestApplication("app", "poller/mule-api-service-population.xml", contractsExtensionDependency(), contractsExtensionDependency());
    private DynamicPort apiPort;
    private FakeApiServerRule apiServerRule;
    private FakeGatewayInstallation installation;
    private HttpRequest request;
    /**
     * Static, yet it is reassigned by installation() each time a test instance builds its rule
     * chain, so each test uses a freshly set up framework.
     */
    private static ContractsTestFramework fmwk;

    /**
     * The around(...) arguments are evaluated in order while this field is initialised, so
     * apiPort() assigns apiPort before platformDefaultUri() and apiServerRule() read its number;
     * reordering them would hit a null port.
     */
    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(servicePopulationPort)
                                          .around(policyPayload)
                                          .around(apiPollingFrequency)
                                          .around(clientsPollingFrequency)
                                          .around(apiPort())
                                          .around(platformDefaultUri())
                                          .around(apiServerRule())
                                          .around(installation());


    @Before
    public void setup() throws URISyntaxException, IOException {
        // Requests go to the application's flow on the service population port, not to the fake
        // platform server's port.
        request = request(servicePopulationPort, "/flow-api-1");
        // JUnit runs @Before inside the rules, so the definition is copied after the installation
        // is up; it is saved under the name POLICY_DEFINITION_FILE, not under its resource name.
        FileUtils.copyFile(definitionFile(), new File(getOfflinePoliciesFolder(), POLICY_DEFINITION_FILE));
        new MapDBContractRepository().dispose();
    }

    @Test
    public void appRedeployDoesNotRemovePoliciesNorContracts() {
        checkDeployedPolicy();
        checkContractsLoaded();
        // With the fake platform server stopped, the checks after redeploy can only pass on policy
        // and contract state the gateway already holds.
        apiServerRule.stop();
        installation.getServer().getDeploymentService().redeploy(application.getName());
        checkDeployedPolicy();
        checkContractsLoaded();
    }

    @Test
    public void appUndeployRemovesPoliciesAndContracts() {
        checkDeployedPolicy();
        checkContractsLoaded();
        // The policy folder is polled for before undeploy, so the later check for its absence
        // proves that undeploy removed it.
        check(() -> assertThat("Policy file should exist", offlinePolicyFile().exists(), is(true)));
        installation.getServer().getDeploymentService().undeploy(application.getName());
        check(() -> assertThat("Policy file should not exist", offlinePolicyFile().exists(), is(false)));
        // This check runs once with no polling, after the file check has already waited for
        // undeploy to take effect.
        fmwk.assertContractServiceEmpty(contractService());
    }

    @Test
    public void appStopAndStartDoesNotRemovePoliciesNorContracts() {
        checkDeployedPolicy();
        checkContractsLoaded();
        apiServerRule.stop();
        final String appName = application.getName();
        // The same application is looked up again for start, rather than keeping a reference
        // across the stop.
        installation.getServer().getDeploymentService().findApplication(appName).stop();
        installation.getServer().getDeploymentService().findApplication(appName).start();
        checkDeployedPolicy();
        checkContractsLoaded();
    }

    private void checkDeployedPolicy() {
        check(() -> assertThat(request.get().asString(), is("Payload")));
    }

    private void checkContractsLoaded() {
        fmwk.assertContractServiceLoaded(contractService());
        // Contracts must be in the contract service and also persisted for API_KEY.
        fmwk.assertContractsPhysicallyStored(API_KEY);
    }

    private ContractService contractService() {
        return installation.getServer().getContractService();
    }

    private File definitionFile() throws URISyntaxException {
        return new File(getClass().getResource("/json/full-definition.json").toURI());
    }


    private void check(Runnable asserter) {
        // The count prober re-runs the assertion with a count of 50, so checks can wait for
        // asynchronous deployment and polling.
        descriptiveCountProber(50, asserter);
    }

    private File offlinePolicyFile() {
        return new File(installation.getServer().getMuleHome(), "policies/" + policyDefinitionFolder());
    }

    private String policyDefinitionFolder() {
        // With no dot in the name, indexOf returns -1 and substring would throw; the constant has
        // one dot, so this gives "policy-definition".
        return POLICY_DEFINITION_FILE.substring(0, POLICY_DEFINITION_FILE.indexOf('.'));
    }

    /**
     * The rule is stored in a field so that tests can stop the fake server part-way through.
     */
    private FakeApiServerRule apiServerRule() {
        // Deploy FakeApiServer forcing it to use same port as api polling
        this.apiServerRule = FakeApiServerRule.builder(apiPort.getNumber()).build();
        return this.apiServerRule;
    }

    private SystemProperty platformDefaultUri() {
        // Points the platform base URI at the fake server on apiPort under the /test path.
        return new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    }

    private DynamicPort apiPort() {
        this.apiPort = new DynamicPort("apiPort");
        return apiPort;
    }

    private FakeGatewayInstallation installation() {
        // The framework is set up before the installation is built, inside the rule chain's
        // construction.
        fmwk = new ContractsTestFramework().setup();
        this.installation = FakeGatewayInstallation.builder()
                .withApplications(application)
                .withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-deployment-policy.xml"))
                .gateKeeperDisabled()
                .build();
        return installation;
    }

}
