/*
 * Checks that a contract seeded under runtimeApiKey, with its client from client3Dto(), survives
 * deploying a second application with hashing off. The test asserts that the new API is tracked,
 * the contract service loads, contracts are physically stored under runtimeApiKey, and the
 * pre-stored client is preserved.
 */
package com.garletia.anypoint.test.poller;

import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tita.TestDependencies;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.util.Collections;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;

public class ContractServicePopulationWithClientDtoAdapterTestCase extends ContractServicePopulationInfraTestCase {

  @ClassRule public static SystemProperty hashClientsDisabled = new SystemProperty("anypoint.platform.hash_clients", "false");

  @Before
  public void setUp() {
    // Base cleanup runs first, so the entry seeded next is what the deployed app finds.
    super.dispose();
    new MapDBContractRepository()
        .store(fmwk.runtimeApiKey(), Collections.singletonList(Contract.builder().withClient(fmwk.client3Dto()).build()));
  }

  @Test
  public void dbWithClientDtoAdapterObjectsArePreserved() {
    Artifact anotherApp = ArtifactProvider.buildTestApplication("anotherApp", "poller/mule-api-service-population-second-app.xml",
                                                                TestDependencies.contractsExtensionDependency());
    // Only this second application is deployed here, and its API is the one expected to be newly
    // tracked.
    installation.getServer().deployApplications(anotherApp);

    assertNewApiIsTracked();
    fmwk.assertContractServiceLoaded(contractService());
    fmwk.assertContractsPhysicallyStored(fmwk.runtimeApiKey());
    // Final check that loading and re-storing did not drop or replace the client built from the
    // DTO form.
    fmwk.assertContractServiceWithPreStoredClientDtoAdapterArePreserved(contractService());
  }
}
