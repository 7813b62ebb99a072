/*
 * Runs population checks with client hashing switched on. Before each test, a non-hashed client3
 * contract is seeded under runtimeApiKey. One test expects both API keys to be tracked, the
 * contract service to hold hashed secrets, and contracts stored under apiKey. The other deploys a
 * second app and expects the seeded plaintext client to stay stored and unhashed in the contract
 * service.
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

public class ContractServicePopulationWithHashingEnabledTestCase extends ContractServicePopulationInfraTestCase {

  @ClassRule public static SystemProperty hashClients = new SystemProperty("anypoint.platform.hash_clients", "true");

  @Before
  public void setUp() {
    // Cleanup runs before seeding, so the seeded non-hashed entry is present when the runtime
    // starts.
    super.dispose();
    new MapDBContractRepository().store(fmwk.runtimeApiKey(), Collections.singletonList(Contract.builder().withClient(fmwk.client3()).build()));
  }

  @Test
  public void fetchClientsEventuallyLoadsContractServiceWithHashedSecrets() {
    assertTrackedApisRequiringContracts(fmwk.apiKey(), fmwk.anotherApiKey());
    fmwk.assertHashedContractServiceLoaded(contractService());
    // Stored contracts must exist for apiKey after hashing, not only in memory.
    fmwk.assertContractsPhysicallyStored(fmwk.apiKey());
  }

  @Test
  public void dbWithNonHashedClientsArePreservedAndValidatedOnStartWithHashingEnabled() {
    Artifact anotherApp = ArtifactProvider.buildTestApplication("anotherApp", "poller/mule-api-service-population-second-app.xml",
                                                                TestDependencies.contractsExtensionDependency());
    installation.getServer().deployApplications(anotherApp);

    assertNewApiIsTracked();

    fmwk.assertContractsPhysicallyStored(fmwk.runtimeApiKey());
    // Hashing applies to fetched clients; the pre-stored plaintext client is expected to keep its
    // unhashed secret.
    fmwk.assertContractServiceClientIsNotHashed(contractService());
  }
}
