/*
 * With the system property anypoint.platform.hash_clients set to true, checks how contracts are
 * stored when hashing and encryption are both enabled. Contracts downloaded from the fake platform
 * must end up stored hashed rather than encrypted. Encrypted contracts already in the database
 * must not let a client validate. The deployment, stored-client loading and encrypted(...) helpers
 * come from the encryption base class.
 */
package com.garletia.anypoint.test.poller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;
import com.garletia.mule.runtime.gw.model.contracts.HashedClient;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;

public class ContractServicePopulationEncryptionAndHashingEnabledTestCase
    extends ContractServicePopulationUsingEncryptionInfraTestCase {

  /**
   * As a class rule, the property is set before any test deploys the application.
   */
  @ClassRule
  public static SystemProperty hashClients = new SystemProperty("anypoint.platform.hash_clients", "true");

  @Test
  public void downloadedContractsAreStoredHashed()  {
    enableContractsDownload();

    installation.getServer().deployApplications(application);

    fmwk.assertHashedContractServiceLoaded(contractService());

    // Polls for up to 30 seconds every 100 ms, because storage happens after an asynchronous
    // download. Both API keys are checked.
    new PollingProber(30000, 100).check(new DescriptiveProbe(() -> {
      assertThat(loadStoredClients(fmwk.apiKey()), not(contains(encrypted(contract))));
      assertThat(loadStoredClients(fmwk.apiKey()), contains(hashed(contract)));

      assertThat(loadStoredClients(fmwk.anotherApiKey()), not(contains(encrypted(anotherContract))));
      assertThat(loadStoredClients(fmwk.anotherApiKey()), contains(hashed(anotherContract)));
    }));
  }

  @Test
  public void storedEncryptedContractsAreIgnoredWhenHashingEnabled() throws UnknownAPIException {
    // With downloads off, the only contracts present are the encrypted ones written directly to
    // the database.
    disableContractsDownload();
    populateDbWithEncryptedContracts();

    installation.getServer().deployApplications(application);

    // validate must throw ForbiddenClientException. If it returns normally, Assert.fail marks the
    // test failed.
    try {
      contractService().contracts(fmwk.apiKey()).validate(contract.client().id(), contract.client().secret());
      Assert.fail();
    } catch (ForbiddenClientException e) {
      // This is the expected behaviour
    }

    // The stored rows must remain encrypted; nothing may rewrite them as hashed entries.
    new PollingProber(30000, 100).check(new DescriptiveProbe(() -> {
      assertThat(loadStoredClients(fmwk.apiKey()), contains(encrypted(contract)));
      assertThat(loadStoredClients(fmwk.apiKey()), not(contains(hashed(contract))));

      assertThat(loadStoredClients(fmwk.anotherApiKey()), contains(encrypted(anotherContract)));
      assertThat(loadStoredClients(fmwk.anotherApiKey()), not(contains(hashed(anotherContract))));
    }));
  }

  /**
   * Builds the expected stored client from the contract's id, secret and name with SHA-256, so the
   * matchers can compare it by equality against the loaded clients.
   */
  private Client hashed(Contract contract) {
    return new HashedClient(contract.client().id(), contract.client().secret(), contract.client().name(), "SHA-256");
  }

}
