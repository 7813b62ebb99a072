/*
 * Test fixture that seeds a fake API model with four APIs, each holding one client and a set of
 * SLA tiers. It then checks, by polling, what a ContractService and the MapDB contracts file hold.
 * setup() must run before anything else: it builds the clients, registers them on the fake APIs,
 * assigns tiers, and stores the ApiKeys that the accessors and assertions read. Six assertions
 * poll every 100 ms for up to 30 s, and the file check polls every 200 ms for up to 20 s. Fields
 * are static, so all instances share them and the latest setup() call wins.
 */
package com.garletia.anypoint.test;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_3;
import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository.getDbFile;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeLimit;
import com.garletia.anypoint.tests.infrastructure.model.FakeSla;
import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;
import com.garletia.mule.runtime.gw.client.adapter.ClientDtoAdapter;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.model.contracts.HashedClient;

import java.io.File;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Assert;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;

public class ContractsTestFramework {

    /**
     * Static keys, null until setup() assigns them from the fake APIs' ids.
     */
    private static ApiKey contractsApiKey;
    private static ApiKey anotherContractsApiKey;
    private static ApiKey runtimeContractsApiKey;
    private static ApiKey noContractsApiKey;

    /**
     * Static clients, created by createClients() and read by setClients(), the assertions and the
     * public accessors.
     */
    private static Client client1;
    private static Client client2;
    private static Client client3;
    private static Client client4;

    /**
     * createClients() must come first, because setClients() reads the client fields through
     * dtoClient().
     */
    public ContractsTestFramework setup() {
        createClients();
        FakeApi contractsAPI = fakeModel().createApi(API_KEY.id());
        FakeApi anotherContractsAPI = fakeModel().createApi(API_KEY_2.id());
        FakeApi runtimeContractsAPI = fakeModel().createApi(API_KEY_3.id());
        // This fourth API takes the literal id 4 instead of a constant; its key is exposed through
        // emptyKey().
        FakeApi noContractsApi = fakeModel().createApi(4L);


        setClients(contractsAPI, anotherContractsAPI, runtimeContractsAPI, noContractsApi);
        setTiers(contractsAPI, anotherContractsAPI, runtimeContractsAPI, noContractsApi);

        contractsApiKey = new ApiKey(contractsAPI.getId());
        anotherContractsApiKey = new ApiKey(anotherContractsAPI.getId());
        runtimeContractsApiKey = new ApiKey(runtimeContractsAPI.getId());
        noContractsApiKey = new ApiKey(noContractsApi.getId());
        return this;
    }


    /**
     * Each poll opens the MapDB file read-only and checks that an entry named by the API id's
     * decimal string exists; DescriptiveProbe retries until it passes or 20 s run out.
     */
    public void assertContractsPhysicallyStored(ApiKey apiKey) {
        probe(() -> {
            final File dbFile = getDbFile();
            // Prints to stdout whether the file exists on each poll, to help diagnose slow or
            // failed runs.
            System.out.println(dbFile.exists());
            final DB db = DBMaker.newFileDB(dbFile).readOnly().make();
            try {
                assertThat(db.exists(apiKey.id().toString()), is(true));
            } finally {
                db.close();
            }
        });
    }

    /**
     * Both APIs must validate in the same poll; a forbidden client or an unknown API returns false
     * so the prober retries, and any other exception fails the test at once.
     */
    public void assertContractServiceLoaded(ContractService contractService) {
        new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
            try {
                contractService.contracts(apiKey()).validate(client1().id(), client1().secret());
                contractService.contracts(anotherApiKey()).validate(client2().id(), client2().secret());
            } catch (ForbiddenClientException | UnknownAPIException e) {
                return false;
            } catch (Exception e) {
                Assert.fail("An unexpected exception has been raised: " + e.getMessage());
            }
            return true;
        }, "ContractService was not correctly populated with Clients"));
    }

    /**
     * After both clients validate, the sla lookup is run with the original and the validated
     * Client objects. The probe passes only when both stored secrets are SHA-256 hashes of the
     * plaintext secrets.
     */
    public void assertHashedContractServiceLoaded(ContractService contractService) {
        new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
            try {
                // Kept so the sla calls below also see the Client instances that validate
                // returned, not only the locally built ones.
                final Client client1Validated = contractService.contracts(apiKey()).validate(client1().id(), client1().secret());
                final Client client2Validated = contractService.contracts(anotherApiKey()).validate(client2().id(), client2().secret());

                contractService.contracts(apiKey()).sla(client1());
                contractService.contracts(anotherApiKey()).sla(client2());

                contractService.contracts(apiKey()).sla(client1Validated);
                contractService.contracts(anotherApiKey()).sla(client2Validated);

                // A false result here, such as a secret stored in plaintext, means another poll
                // rather than a failure.
                return clientSecretIsHashed(contractService, apiKey(), client1())
                        && clientSecretIsHashed(contractService, anotherApiKey(), client2());

            } catch (ForbiddenClientException | UnknownAPIException e) {
                return false;
            } catch (Exception e) {
                Assert.fail("An unexpected exception has been raised: " + e.getMessage());
                return true;
            }
        }, "ContractService was not correctly populated with Clients"));
    }

    /**
     * Looks up the contract by client id and compares its stored secret with the lowercase hex
     * SHA-256 of the plaintext; a 64-character hex string is expected when hashing took place.
     */
    private boolean clientSecretIsHashed(final ContractService contractService, final ApiKey apiKey, final Client client) throws Exception {
        final Contract contract = fetchContract(contractService, apiKey, client.id());
        return contract.client().secret().equals(DigestUtils.sha256Hex(client.secret()));
    }

    /**
     * A missing client raises a plain Exception, which the calling probe's generic catch turns
     * into an immediate failure instead of a retry.
     */
    private Contract fetchContract(final ContractService contractService, ApiKey apiKey, String clientId) throws Exception {
        return contractService.contracts(apiKey).contracts().stream()
                .filter(contract -> contract.client().id().equals(clientId))
                .findFirst()
                .orElseThrow(() -> new Exception("Client not found in Contract Service"));
    }

    /**
     * Only UnknownAPIException is retried here, so a ForbiddenClientException from validate fails
     * the test at once. The probe passes when the contract matched against client3's HashedClient
     * form is stored as a HashedClient.
     */
    public void assertContractServiceClientIsHashed(ContractService contractService) {
        new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
            try {
                contractService.contracts(runtimeApiKey()).validate(client3().id(), client3().secret());
                // Matching uses equals between the stored client and a freshly built HashedClient.
                final Optional<Contract> contract = getClient(contractService.contracts(runtimeApiKey()), client3Hashed());
                return contract.isPresent() && contract.get().client() instanceof HashedClient;
            } catch (UnknownAPIException e) {
                return false;
            } catch (Exception e) {
                Assert.fail("An unexpected exception has been raised: " + e.getMessage());
                return true;
            }
        }, "ContractService was not populated with hashed Client"));
    }


    /**
     * Mirror of the hashed check: the contract is matched against plain client3, and its stored
     * client must not be a HashedClient.
     */
    public void assertContractServiceClientIsNotHashed(ContractService contractService) {
        new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
            try {
                contractService.contracts(runtimeApiKey()).validate(client3().id(), client3().secret());
                return clientIsNotHashed(contractService.contracts(runtimeApiKey()), client3());
            } catch (UnknownAPIException e) {
                return false;
            } catch (Exception e) {
                Assert.fail("An unexpected exception has been raised: " + e.getMessage());
                return true;
            }
        }, "ContractService was populated with hashed Clients"));
    }

    /**
     * Passes only when the contract matched against client3's ClientDtoAdapter form still holds a
     * ClientDtoAdapter after validation.
     */
    public void assertContractServiceWithPreStoredClientDtoAdapterArePreserved(ContractService contractService) {
        new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
            try {
                contractService.contracts(runtimeApiKey()).validate(client3().id(), client3().secret());
                return clientIsClientDtoAdapter(contractService.contracts(runtimeApiKey()), client3Dto());
            } catch (UnknownAPIException e) {
                return false;
            } catch (Exception e) {
                Assert.fail("An unexpected exception has been raised: " + e.getMessage());
                return true;
            }
        }, "ContractService did not contain original ClientDtoAdapter"));
    }

    /**
     * Returns the first contract whose client equals the given one, or an empty Optional when none
     * does, which makes the calling probe return false and poll again.
     */
    private Optional<Contract> getClient(final ApiContracts apiContracts, final Client client) {
        return apiContracts.contracts()
                .stream()
                .filter(contract -> contract.client().equals(client))
                .findFirst();
    }

    private boolean clientIsNotHashed(final ApiContracts apiContracts, final Client client) {
        final Optional<Contract> contract = getClient(apiContracts, client);
        return contract.isPresent() && !(contract.get().client() instanceof HashedClient);
    }

    private boolean clientIsClientDtoAdapter(final ApiContracts apiContracts, final Client client) {
        final Optional<Contract> contract = getClient(apiContracts, client);
        return contract.isPresent() && contract.get().client() instanceof ClientDtoAdapter;
    }

    /**
     * The success condition is inverted: UnknownAPIException means the API is gone, so the probe
     * passes. A successful validation returns false to keep polling, and a
     * ForbiddenClientException falls into the generic catch and fails.
     */
    public void assertContractServiceEmpty(ContractService contractService) {
        new PollingProber(30000, 100).check(new JUnitLambdaProbe(() -> {
            try {
                contractService.contracts(apiKey()).validate(client1().id(), client1().secret());
                contractService.contracts(anotherApiKey()).validate(client2().id(), client2().secret());
            } catch (UnknownAPIException e) {
                return true;
            } catch (Exception e) {
                Assert.fail("An unexpected exception has been raised: " + e.getMessage());
            }
            return false;
        }, "ContractService was not correctly cleaned when app was undeployed"));
    }


    /**
     * Fixed ids and secrets; the ids are what fetchContract() and validate() use to find each
     * client.
     */
    private void createClients() {
        client1 = Client.builder()
                .withId("client1-ID")
                .withSecret("client1-secret")
                .withName("name1")
                .build();

        client2 = Client.builder()
                .withId("client2-ID")
                .withSecret("client2-secret")
                .withName("name2")
                .build();

        client3 = Client.builder()
                .withId("client3-ID")
                .withSecret("client3-secret")
                .withName("name3")
                .build();

        client4 = Client.builder()
                .withId("client4-ID")
                .withSecret("client4-secret")
                .withName("name4")
                .build();

    }

    /**
     * Each API gets exactly one client: client1 with tier 1, client2 with tier 2, client3 with no
     * tier, and client4 with tier 1.
     */
    private void setClients(FakeApi contractsAPI, FakeApi anotherContractsAPI, FakeApi runtimeContractsAPI, FakeApi noContractsApi) {
        fakeModel().setClients(contractsAPI.getId(), dtoClient(client1, singleTier()))
                .setClients(anotherContractsAPI.getId(), dtoClient(client2, doubleTier()))
                .setClients(runtimeContractsAPI.getId(), dtoClient(client3, noTier()))
                .setClients(noContractsApi.getId(), dtoClient(client4, singleTier()));
    }

    /**
     * Copies id, secret and name. A tier id is set, as the SLA id in decimal, only for a non-null
     * SLA: doubleTier() gives "2", and noTier() leaves the client without a tier.
     */
    private FakeApiClient dtoClient(final Client client, final FakeSla sla) {
        final FakeApiClient.Builder clientBuilder = FakeApiClient.builder()
                .withId(client.id())
                .withSecret(client.secret())
                .withName(client.name());
        if (sla != null) {
            clientBuilder.withTierId(Integer.toString(sla.getId()));
        }
        return clientBuilder.build();
    }

    /**
     * The runtime API gets singleTier() even though its client carries no tier id.
     */
    private void setTiers(FakeApi contractsAPI, FakeApi anotherContractsAPI, FakeApi runtimeContractsAPI, FakeApi noContractsApi) {
        contractsAPI.setTiers(singleTier());
        anotherContractsAPI.setTiers(doubleTier());
        runtimeContractsAPI.setTiers(singleTier());
        noContractsApi.setTiers(doubleTier());
    }


    /**
     * Returns a new SLA on every call: id 1 with one limit built from 1 and 100000.
     */
    public FakeSla singleTier() {
        return new FakeSla(1, new FakeLimit(1, 100000L));
    }

    /**
     * SLA id 2 with two limits; its id becomes client2's tier id "2" through dtoClient().
     */
    public FakeSla doubleTier() {
        return new FakeSla(2,
                new FakeLimit(2, 1000000L), new FakeLimit(32, 123L));
    }

    /**
     * Null tells dtoClient() to leave the tier id unset.
     */
    public FakeSla noTier() {
        return null;
    }

    /**
     * Returns null if setup() has not run yet.
     */
    public ApiKey apiKey() {
        return contractsApiKey;
    }

    public ApiKey anotherApiKey() {
        return anotherContractsApiKey;
    }

    public ApiKey runtimeApiKey() {
        return runtimeContractsApiKey;
    }

    public Client client1() {
        return client1;
    }

    public Client client2() {
        return client2;
    }

    public Client client3() {
        return client3;
    }

    /**
     * Builds a fresh adapter around a DTO that carries client3's id, secret and name, a fixed
     * organisation value, and the first contracts API's id as a decimal string.
     */
    public ClientDtoAdapter client3Dto() {
        return new ClientDtoAdapter(new ApiClientDto(
                client3.id(),
                client3.secret(),
                client3.name(),
                "rootOrg",
                null,
                Long.toString(apiKey().id()),
                "",
                Collections.emptySet()));
    }

    /**
     * Equality target for the hashed-client check; it passes client3's plaintext secret together
     * with the algorithm name "SHA-256".
     */
    public HashedClient client3Hashed() {
        return new HashedClient(client3.id(), client3.secret(), client3.name(), "SHA-256");
    }

    /**
     * Key of the fourth API, whose id is 4.
     */
    public ApiKey emptyKey() {
        return noContractsApiKey;
    }

    /**
     * Wraps a throwing Runnable in a DescriptiveProbe and retries every 200 ms for up to 20 s.
     */
    private void probe(Runnable asserter) {
        new PollingProber(20000, 200).check(new DescriptiveProbe(asserter));
    }
}
