/*
 * Runs the keep-policies deletion scenarios with a flexible gatekeeper. An API missing before
 * deployment must leave requests answered with 200, checked by status only. A policy applied
 * through polling must keep returning "Payload" after the API is removed from the platform.
 */
package com.garletia.anypoint.test.poller;

import com.google.common.collect.ImmutableMap;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.model.FakePolicy;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

public class KeepOnApiDeletedTestCase extends OnApiDeletedTestCase {

  @ClassRule
  public static RuleChain chain = ruleChain(OnApiDeletedConfiguration.Mode.KEEP_POLICIES, GateKeeperConfiguration.Mode.FLEXIBLE);

  @Test
  public void policiesAreKeptWhenTrackingIfApiDoesNotExistInPlatform() {
    // The API is removed before deploying, so the application starts without any platform API to
    // track.
    FakeApiModel.fakeModel().removeApi(api.getId());

    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiUntracked();
      // Only the status is checked here; unlike the disabled variant, no response body is
      // asserted.
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
    });
  }

  @Test
  public void policiesAreKeptOnApiDeletedDetectedByAPoller() {
    installation.getServer().deployApplications(application);
    // The policy is set after deployment and only becomes active on a later poll, which the first
    // probe waits for.
    api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, ImmutableMap.of("payload", "Payload")));

    probe(() -> {
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("Payload"));
    });

    // Removal after the confirmed poll checks that the kept policy still answers "Payload".
    FakeApiModel.fakeModel().removeApi(api.getId());

    probe(() -> {
      assertApiUntracked();
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("Payload"));
    });
  }

}
