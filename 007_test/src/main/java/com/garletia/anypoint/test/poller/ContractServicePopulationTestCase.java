/*
 * Runs the contract-population scenarios with client hashing turned off. The scenarios cover
 * initial loading from the fake platform and emptying on undeploy. They also cover reloading from
 * the local store after a restart while the platform server is down. A second application can add
 * a third API's contracts, and a pre-stored hashed client must be kept as is. An application
 * without contract-requiring configuration must be tracked without requiring contracts.
 */
package com.garletia.anypoint.test.poller;

import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tita.TestDependencies.contractsExtensionDependency;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.model.FakeSla;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.NoSla;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;

public class ContractServicePopulationTestCase extends ContractServicePopulationInfraTestCase {

  @ClassRule
  public static SystemProperty hashClientsDisabled = new SystemProperty("anypoint.platform.hash_clients", "false");

  /**
   * After the application is undeployed, the contract service must hold no contracts.
   */
  @Test
  public void fetchClientsEventuallyLoadsContractService() {
    assertTrackedApisRequiringContracts(fmwk.apiKey(), fmwk.anotherApiKey());
    fmwk.assertContractServiceLoaded(contractService());
    fmwk.assertContractsPhysicallyStored(fmwk.apiKey());

    installation.getServer().undeployApplication(application.getName());
    fmwk.assertContractServiceEmpty(contractService());
  }

  @Test
  /**
   * Checks that the restart scenario populates the {@link ContractService} from internal DB and not from {@link ClientRepository}
   * by failing the later.
   */
  public void restartTest() {
    assertTrackedApisRequiringContracts(fmwk.apiKey(), fmwk.anotherApiKey());
    fmwk.assertContractServiceLoaded(contractService());
    fmwk.assertContractsPhysicallyStored(fmwk.apiKey());

    // Stopping the fake platform server leaves the local store as the only source the restarted
    // installation can load from. The finally block restarts the server because it is a class rule
    // shared by later tests.
    try {
      // In theory this is enough to shutdown the service
      apiServerRule.stop();
      installation.restart();

      fmwk.assertContractServiceLoaded(contractService());
      fmwk.assertContractsPhysicallyStored(fmwk.apiKey());
    } finally {
      apiServerRule.start();
    }
  }

  @Test
  public void addingAnotherApplicationWithDifferentAPIAddsItsContracts() {
    Artifact anotherApp =
        buildTestApplication(ANOTHER_APP, "poller/mule-api-service-population-second-app.xml", contractsExtensionDependency());
    installation.getServer().deployApplications(anotherApp);

    // ForbiddenClientException and UnknownAPIException mean contracts for the new API are not
    // loaded yet. Returning false makes the prober retry. Client3 must validate under the runtime
    // key, and the three clients must map to single-tier, double-tier and no-tier SLAs.
    new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
      try {
        assertTrackedApisRequiringContracts(fmwk.apiKey(), fmwk.anotherApiKey(), fmwk.runtimeApiKey());
        contractService().contracts(fmwk.runtimeApiKey()).validate(fmwk.client3().id(), fmwk.client3().secret());
        return contractService().contracts(fmwk.apiKey()).sla(fmwk.client1()).equals(sla(fmwk.singleTier()))
            && contractService().contracts(fmwk.anotherApiKey()).sla(fmwk.client2()).equals(sla(fmwk.doubleTier()))
            && contractService().contracts(fmwk.runtimeApiKey()).sla(fmwk.client3()).equals(sla(fmwk.noTier()));
      } catch (ForbiddenClientException | UnknownAPIException e) {
        return false;
      } catch (Exception e) {
        Assert.fail("An unexpected exception has been raised: " + e.getMessage());
        return false;
      }
    }, "ContractService was not correctly populated with SLAs for both applications"));

    // Once the probe passes, the first API's contracts must still be on disk.
    fmwk.assertContractsPhysicallyStored(fmwk.apiKey());
  }


  @Test
  public void dbWithHashedClientsArePreservedAndValidatedOnStartWithObfuscationDisabled() {

    // Stores client3's hashed form under the runtime key before the second application deploys.
    // The repository therefore already holds a hashed entry when that API starts being tracked.
    MapDBContractRepository mapDBContractRepository = new MapDBContractRepository();

    mapDBContractRepository.store(fmwk.runtimeApiKey(),
                                  Collections.singletonList(Contract.builder().withClient(fmwk.client3Hashed()).build()));

    Artifact anotherApp =
        buildTestApplication(ANOTHER_APP, "poller/mule-api-service-population-second-app.xml", contractsExtensionDependency());
    installation.getServer().deployApplications(anotherApp);

    assertNewApiIsTracked();

    // Assert that Contract Repository is storing the hashed client as it had been already stored
    fmwk.assertContractsPhysicallyStored(fmwk.runtimeApiKey());

    // Assert that in memory Contract Service is also containing the hashed client
    fmwk.assertContractServiceClientIsHashed(contractService());
  }

  @Test
  public void contractsServiceNotTrackingWhenAppHasNoExtensionNeedingContracts() {

    // This application still carries the contracts extension dependency, but its configuration
    // does not require contracts.
    Artifact anotherApp = buildTestApplication(ANOTHER_APP, "poller/mule-api-service-population-no-contracts.xml",
                                               contractsExtensionDependency());
    installation.getServer().deployApplications(anotherApp);

    // Only the two original APIs may require contracts. The probe below then waits for the third,
    // empty key to appear among all tracked APIs.
    assertTrackedApisRequiringContracts(fmwk.apiKey(), fmwk.anotherApiKey());
    probe(() -> {
      // APIs are still being tracked on the API Tracking Service regardless if the requiring is from a transaction extension
      assertTrackedApis(fmwk.apiKey(), fmwk.anotherApiKey(), fmwk.emptyKey());
    });
  }


  /**
   * A null FakeSla maps to NoSla. Otherwise each limit becomes a SingleTier of maximum requests
   * and period in milliseconds. For example, a FakeSla with id 7 and one limit (10, 1000) yields
   * Sla(7, [SingleTier(10, 1000)]).
   */
  private Sla sla(FakeSla fakeTier) {
    if (fakeTier == null) {
      return new NoSla();
    }
    List<Tier> tiers = fakeTier.getLimits().stream()
        .map(fakeLimit -> new SingleTier(fakeLimit.getMaximumRequests(), fakeLimit.getTimePeriodInMilliseconds()))
        .collect(Collectors.toList());
    return new Sla(fakeTier.getId(), tiers);
  }

  /**
   * Same exact-set check as the base helper, but over every tracked API rather than only those
   * requiring contracts.
   */
  private void assertTrackedApis(ApiKey... apiKeys) {
    List<Api> apis = installation.getServer().getApiTrackingService().getTrackedApis();
    List<ApiKey> trackedApiKeys = apis.stream().map(Api::getKey).collect(Collectors.toList());
    assertThat(trackedApiKeys, hasSize(apiKeys.length));
    assertThat(trackedApiKeys, hasItems(apiKeys));
  }

  /**
   * Uses a shorter wait than the 30-second probes: up to 5 seconds, retrying every 200 ms.
   */
  private void probe(Runnable asserter) {
    new PollingProber(5000, 200).check(new DescriptiveProbe(asserter));
  }
}
