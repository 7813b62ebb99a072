/*
 * Checks the BLOCK_API on-API-deleted mode under the flexible gatekeeper: once the API is missing
 * from the fake platform model, whether before deployment or after a poll, it must stop being
 * tracked and requests must get 503. The shared rule chain, probe helper and request come from
 * OnApiDeletedTestCase.
 */
package com.garletia.anypoint.test.poller;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.google.common.collect.ImmutableMap;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;

import org.apache.http.HttpStatus;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

/**
 * API changed to BLOCK on API deleted for the flexible gatekeeper mode
 */
public class BlockOnApiDeletedTestCase extends OnApiDeletedTestCase {

  /**
   * The class rule chain is built by the base class with these two modes, so every test here runs
   * against one block-on-delete, flexible-gatekeeper setup.
   */
  @ClassRule
  public static RuleChain chain = ruleChain(OnApiDeletedConfiguration.Mode.BLOCK_API, GateKeeperConfiguration.Mode.FLEXIBLE);

  @Test
  public void apiIsBlockedWhenTrackingIfApiDoesNotExistInPlatform() {

    // Removing before deployment means the API is already absent when tracking first starts.
    FakeApiModel.fakeModel().removeApi(api.getId());
    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiUntracked();
      assertThat(request.get().statusCode(), is(HttpStatus.SC_SERVICE_UNAVAILABLE));
    });
  }

  @Test
  public void apiBlockedOnApiDeletedDetectedByAPoller() {
    installation.getServer().deployApplications(application);
    api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, ImmutableMap.of("payload", "Payload")));

    // This first probe proves the API was tracked and its policy applied before deletion. Without
    // it, the removal could race with the initial fetch.
    probe(() -> {
      assertThat(request.get().statusCode(), is(HttpStatus.SC_OK));
      assertThat(request.get().asString(), is("Payload"));
    });

    FakeApiModel.fakeModel().removeApi(api.getId());

    // The deletion is only seen once a poll runs, so the probe retries until the API is untracked
    // and blocked.
    probe(() -> {
      assertApiUntracked();
      assertThat(request.get().statusCode(), is(HttpStatus.SC_SERVICE_UNAVAILABLE));
    });
  }
}
