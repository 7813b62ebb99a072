/*
 * Sets up shared fixtures for tests of how the gateway runtime stores and reads contracts in its
 * MapDB repository when an encryption key is set. Class rules pick dynamic ports, point the
 * platform base URI at a fake API server on apiPort, and poll clients every 3. Per-test rules set
 * the encryption key property and start a fake gateway installation with gatekeeper disabled.
 * Subclasses switch the fake server's contract download on or off, may seed the repository, and
 * deploy the application. They then read the raw repository back through loadStoredClients and
 * compare it with encrypted(...) values built from the same AES settings.
 */
package com.garletia.anypoint.test.poller;

import com.garletia.anypoint.test.ContractsTestFramework;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.TestDependencies;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.internal.encryption.DefaultRuntimeEncrypter;
import com.garletia.mule.runtime.gw.internal.encryption.GatewayEncrypterBuilder;
import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.EncryptedContractsRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.mule.encryption.Encrypter;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public abstract class ContractServicePopulationUsingEncryptionInfraTestCase extends AbstractMuleTestCase {

  protected static final String ENCRYPTION_KEY = "GatewayTeamKey00";

  @ClassRule public static DynamicPort apiPort = new DynamicPort("apiPort");
  @ClassRule public static DynamicPort servicePopulationPort = new DynamicPort("service-population-port");

  /**
   * Uses apiPort.getNumber(), so apiPort must stay declared above it, because static initializers
   * run in textual order.
   */
  @ClassRule public static SystemProperty platformDefaultUri =
      new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");

  @ClassRule public static SystemProperty clientsPollingFrequency = new SystemProperty("anypoint.platform.poll_clients_freq", "3");

  @ClassRule public static FakeApiServerRule apiServerRule = FakeApiServerRule.builder(apiPort.getNumber()).build();

  /**
   * Set once per class in setup(). It supplies the clients and API keys that every helper and test
   * here uses.
   */
  protected static ContractsTestFramework fmwk;

  protected static Artifact application = ArtifactProvider.buildTestApplication("app", "poller/mule-api-service-population.xml",
      TestDependencies.contractsExtensionDependency(), TestDependencies.contractsExtensionDependency());

  /**
   * Instance-level rule, so the key is set for each test and a single test can clear it before
   * deploying.
   */
  @Rule public SystemProperty encryptionKey = new SystemProperty("anypoint.platform.encryption_key", ENCRYPTION_KEY);

  @Rule public FakeGatewayInstallation installation = FakeGatewayInstallation.builder().gateKeeperDisabled().build();

  protected Contract contract;
  protected Contract anotherContract;

  @BeforeClass
  public static void setup() {
    fmwk = new ContractsTestFramework().setup();
  }

  @Before
  public void setUp() {
    contract = Contract.builder().withClient(fmwk.client1()).build();
    anotherContract = Contract.builder().withClient(fmwk.client2()).build();
    // Runs dispose on a repository before each test, after the contracts are built and before any
    // test seeds or deploys.
    new MapDBContractRepository().dispose();
  }

  /**
   * A 500 on the API resource request makes downloads fail, so the runtime can only use what is
   * already in the repository.
   */
  protected void disableContractsDownload() {
    FakeApiModel.fakeModel().setGetApiResourceStatus(500);
  }

  protected void enableContractsDownload() {
    FakeApiModel.fakeModel().setGetApiResourceStatus(200);
  }

  /**
   * Wraps the plain MapDB repository with the same encrypter the runtime gets from ENCRYPTION_KEY.
   * This writes contract under apiKey and anotherContract under anotherApiKey in encrypted form.
   */
  protected void populateDbWithEncryptedContracts() {
    ContractRepository encryptedRepository = new EncryptedContractsRepository(new MapDBContractRepository(),
                                                                              new DefaultRuntimeEncrypter(encrypter()));

    encryptedRepository.store(fmwk.apiKey(), Collections.singletonList(contract));
    encryptedRepository.store(fmwk.anotherApiKey(), Collections.singletonList(anotherContract));
  }

  protected void populateDbWithNonEncryptedContracts() {
    ContractRepository repository = new MapDBContractRepository();
    repository.store(fmwk.apiKey(), Collections.singletonList(contract));
    repository.store(fmwk.anotherApiKey(), Collections.singletonList(anotherContract));
  }

  /**
   * Reads through an unwrapped MapDBContractRepository, so clients come back exactly as stored,
   * encrypted or plaintext. Each contract is reduced to its client and the clients are collected
   * into a set.
   */
  protected Set<Client> loadStoredClients(ApiKey apiKey) {
    ContractRepository repository = new MapDBContractRepository();
    return repository.load(apiKey)
        .stream()
        .map(Contract::client)
        .collect(Collectors.toSet());
  }

  /**
   * Builds the expected stored form of a contract's client, with id, name and secret each passed
   * through the same encrypter.
   */
  protected Client encrypted(Contract contract) {
    RuntimeEncrypter runtimeEncrypter = new DefaultRuntimeEncrypter(encrypter());
    return Client.builder()
        .withId(runtimeEncrypter.encrypt(contract.client().id()))
        .withName(runtimeEncrypter.encrypt(contract.client().name()))
        .withSecret(runtimeEncrypter.encrypt(contract.client().secret()))
        .build();
  }

  protected ContractService contractService() {
    return installation.getServer().getContractService();
  }

  /**
   * Key, algorithm and transformation must match what the runtime uses with the encryption key
   * property, or expected and stored values would differ.
   */
  private Encrypter encrypter() {
    return new GatewayEncrypterBuilder()
        .key(ENCRYPTION_KEY)
        .algorithm("AES")
        .transformation("AES/CBC/PKCS5Padding")
        .build();
  }
}
