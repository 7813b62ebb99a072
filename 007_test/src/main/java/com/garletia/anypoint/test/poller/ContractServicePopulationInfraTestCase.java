/*
 * Abstract base for the contract-population tests. It starts a fake API server on a dynamic port
 * and points the platform base URI at it. It sets the policy and client polling frequencies and
 * deploys a test application with the contracts extension on a fake gateway whose gatekeeper is
 * disabled. Subclasses use the helpers to check which APIs the tracking service reports as
 * requiring contracts and to reach the server's contract service.
 */
package com.garletia.anypoint.test.poller;

import static com.garletia.anypoint.tita.TestDependencies.contractsExtensionDependency;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.test.ContractsTestFramework;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;

public abstract class ContractServicePopulationInfraTestCase extends AbstractMuleTestCase {

  @ClassRule
  public static DynamicPort apiPort = new DynamicPort("apiPort");
  @ClassRule
  public static DynamicPort nonContractsPort = new DynamicPort("no-contracts-service-population-port");
  @ClassRule
  public static DynamicPort servicePopulationPort = new DynamicPort("service-population-port");
  @ClassRule
  public static DynamicPort secondServicePopulationPort = new DynamicPort("second-service-population-port");
  /**
   * This initializer and apiServerRule read apiPort.getNumber() during static initialization.
   * apiPort must therefore stay declared above them in the source.
   */
  @ClassRule
  public static SystemProperty platformDefaultUri =
      new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

  /**
   * Policies are polled with value 3 and clients with value 5. Tests that wait on a poll rely on
   * these short intervals to finish within their probe timeouts.
   */
  @ClassRule
  public static SystemProperty apiPollingFrequency = new SystemProperty("anypoint.platform.poll_policies_freq", "3");

  @ClassRule
  public static SystemProperty clientsPollingFrequency = new SystemProperty("anypoint.platform.poll_clients_freq", "5");

  @ClassRule
  public static FakeApiServerRule apiServerRule = FakeApiServerRule.builder(apiPort.getNumber()).build();

  /**
   * Shared by all tests in a class; it is created once in setup before any test runs.
   */
  protected static ContractsTestFramework fmwk;

  protected static Artifact application = ArtifactProvider.buildTestApplication("app",
                                                                                "poller/mule-api-service-population.xml",
                                                                                contractsExtensionDependency());
  protected static final String ANOTHER_APP = "anotherApp";

  @BeforeClass
  public static void setup() {
    fmwk = new ContractsTestFramework().setup();
  }

  /**
   * Runs before every test method despite its name. It disposes of repository state through a new
   * MapDBContractRepository so contracts from one test do not leak into the next.
   */
  @Before
  public void dispose() {
    new MapDBContractRepository().dispose();
  }

  /**
   * As an instance rule, each test gets its own installation with the application already
   * deployed.
   */
  @Rule
  public FakeGatewayInstallation installation =
      FakeGatewayInstallation.builder().withApplications(application).gateKeeperDisabled().build();


  /**
   * Checks that exactly these keys are tracked, in any order. With expected (k1, k2), a tracked
   * list [k2, k1] passes, while [k1, k2, k3] fails on hasSize.
   */
  protected void assertTrackedApisRequiringContracts(ApiKey... apiKeys) {
    List<Api> apisRequiringContracts = installation.getServer().getApiTrackingService().getTrackedApisRequiringContracts();
    List<ApiKey> apiKeysRequiringContracts = apisRequiringContracts.stream().map(Api::getKey).collect(Collectors.toList());
    assertThat(apiKeysRequiringContracts, hasSize(apiKeys.length));
    assertThat(apiKeysRequiringContracts, hasItems(apiKeys));
  }

  /**
   * Waits up to 30 seconds, polling every 100 ms, for all three keys. An AssertionError from the
   * checks is not an Exception, so it passes through the catch unchanged. Any other exception is
   * turned into a failure carrying its message.
   */
  protected void assertNewApiIsTracked() {
    new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
      try {
        assertTrackedApisRequiringContracts(fmwk.apiKey(), fmwk.anotherApiKey(), fmwk.runtimeApiKey());
        return true;
      } catch (Exception e) {
        Assert.fail("An unexpected exception has been raised: " + e.getMessage());
        return false;
      }
    }, "ContractService was not correctly populated with SLAs for both applications"));
  }

  /**
   * Looked up from the current server on each call, so after a restart it returns the new server's
   * service.
   */
  protected ContractService contractService() {
    return installation.getServer().getContractService();
  }
}
