/*
 * Repeats the keep-policies deletion scenarios with a strict gatekeeper. When the API is missing
 * before deployment, the application must answer 503, where the disabled and flexible variants
 * expect 200. A policy already applied by polling must still answer 200 with "Payload" after the
 * API is deleted.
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

public class KeepOnApiDeletedGatekeeperStrictTestCase extends OnApiDeletedTestCase {

  @ClassRule
  public static RuleChain chain = ruleChain(OnApiDeletedConfiguration.Mode.KEEP_POLICIES, GateKeeperConfiguration.Mode.STRICT);

  @Test
  public void policiesAreKeptWhenTrackingIfApiDoesNotExistInPlatform() {
    // The API is removed before deployment, so tracking never succeeds and the strict gatekeeper
    // keeps requests answered with 503.
    FakeApiModel.fakeModel().removeApi(api.getId());

    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiUntracked();
      Assert.assertThat(request.get().statusCode(), Matchers.is(503));
    });
  }

  @Test
  public void policiesAreKeptOnApiDeletedDetectedByAPoller() {
    installation.getServer().deployApplications(application);
    // Policies are set after deployment, and the first probe waits until polling applies the
    // policy before the API is removed.
    api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, ImmutableMap.of("payload", "Payload")));

    probe(() -> {
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("Payload"));
    });

    // Deleting after a successful poll shows that kept policies continue serving 200 even under
    // the strict gatekeeper.
    FakeApiModel.fakeModel().removeApi(api.getId());

    probe(() -> {
      assertApiUntracked();
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("Payload"));
    });
  }

}
