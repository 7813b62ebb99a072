/*
 * Runs four scenarios on the encryption fixtures with client hashing off. Contracts downloaded
 * from the fake server end up stored encrypted. Pre-stored encrypted contracts still validate
 * while downloads fail. With the key property cleared, validating against encrypted data throws
 * ForbiddenClientException. Plaintext entries stay usable and plaintext. Each test ends by polling
 * the raw repository for up to 30000 ms every 100 ms until both keys hold the expected client.
 */
package com.garletia.anypoint.test.poller;

import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;

public class ContractServicePopulationUsingEncryptionTestCase extends ContractServicePopulationUsingEncryptionInfraTestCase {

  /**
   * With hashing off, stored secrets are only encrypted, so encrypted(...) gives the exact
   * expected stored client.
   */
  @ClassRule public static SystemProperty hashClientsDisabled = new SystemProperty("anypoint.platform.hash_clients", "false");

  @Test
  public void downloadedContractsAreStoredEncrypted() {
    enableContractsDownload();
    installation.getServer().deployApplications(application);
    fmwk.assertContractServiceLoaded(contractService());

    new PollingProber(30000, 100).check(new DescriptiveProbe(() -> {
      Assert.assertThat(loadStoredClients(fmwk.apiKey()), Matchers.contains(encrypted(contract)));
      Assert.assertThat(loadStoredClients(fmwk.anotherApiKey()), Matchers.contains(encrypted(anotherContract)));
    }));
  }

  @Test
  public void storedEncryptedContractsCanBeLoaded() throws UnknownAPIException, ForbiddenClientException {
    disableContractsDownload();
    populateDbWithEncryptedContracts();
    installation.getServer().deployApplications(application);
    // Downloads return 500 here, so a validate that doesn't throw shows the runtime read and
    // decrypted the seeded entries.
    contractService().contracts(fmwk.apiKey()).validate(fmwk.client1().id(), fmwk.client1().secret());
    contractService().contracts(fmwk.anotherApiKey()).validate(fmwk.client2().id(), fmwk.client2().secret());

    new PollingProber(30000, 100).check(new DescriptiveProbe(() -> {
      Assert.assertThat(loadStoredClients(fmwk.apiKey()), Matchers.contains(encrypted(contract)));
      Assert.assertThat(loadStoredClients(fmwk.anotherApiKey()), Matchers.contains(encrypted(anotherContract)));
    }));
  }

  @Test
  public void storedEncryptedContractsWhenNoEncryptionKeyAreIgnored() throws UnknownAPIException {
    disableContractsDownload();
    populateDbWithEncryptedContracts();
    // Cleared after seeding, since seeding uses its own encrypter, and before deploy, so the
    // runtime starts without a key.
    System.clearProperty("anypoint.platform.encryption_key");
    installation.getServer().deployApplications(application);
    try {
      contractService().contracts(fmwk.apiKey()).validate(contract.client().id(), contract.client().secret());
      Assert.fail();
    } catch (ForbiddenClientException e) {
      // expected: encrypted contracts cannot be read without the key
    }

    // Even though the runtime could not read them, the encrypted entries must remain in the store
    // unchanged.
    new PollingProber(30000, 100).check(new DescriptiveProbe(() -> {
      Assert.assertThat(loadStoredClients(fmwk.apiKey()), Matchers.contains(encrypted(contract)));
      Assert.assertThat(loadStoredClients(fmwk.anotherApiKey()), Matchers.contains(encrypted(anotherContract)));
    }));
  }

  @Test
  public void storedNonEncryptedContractsAreUsedEvenWhenKeyPresent() {
    disableContractsDownload();
    populateDbWithNonEncryptedContracts();
    installation.getServer().deployApplications(application);
    fmwk.assertContractServiceLoaded(contractService());

    new PollingProber(30000, 100).check(new DescriptiveProbe(() -> {
      // The plaintext entries must not be rewritten in encrypted form just because a key is
      // present.
      Assert.assertThat(loadStoredClients(fmwk.apiKey()), Matchers.contains(contract.client()));
      Assert.assertThat(loadStoredClients(fmwk.anotherApiKey()), Matchers.contains(anotherContract.client()));
    }));
  }

}
