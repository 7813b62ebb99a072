/*
 * Runs the inherited on-API-deleted scenarios with policies kept on deletion and the gatekeeper
 * disabled. The first test removes the API before deployment and expects the application to answer
 * 200 with "storedPolicyPayload". The second test expects a policy applied by polling to keep
 * answering "Payload" after the API is removed from the platform.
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

public class KeepOnApiDeletedGatekeeperDisabledTestCase extends OnApiDeletedTestCase {

  @ClassRule
  public static RuleChain chain = ruleChain(OnApiDeletedConfiguration.Mode.KEEP_POLICIES, GateKeeperConfiguration.Mode.DISABLED);

  @Test
  public void policiesAreKeptWhenTrackingIfApiDoesNotExistInPlatform() {
    // The API is removed before deployment, so the first tracking attempt finds no API in the
    // platform.
    FakeApiModel.fakeModel().removeApi(api.getId());

    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiUntracked();
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("storedPolicyPayload"));
    });
  }

  @Test
  public void policiesAreKeptOnApiDeletedDetectedByAPoller() {
    installation.getServer().deployApplications(application);
    // Policies are set after deployment, so the first probe waits until a poll applies the
    // "Payload" policy.
    api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, ImmutableMap.of("payload", "Payload")));

    probe(() -> {
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("Payload"));
    });

    // Removal happens only after the policy is confirmed active, so the second probe tests
    // deletion detected by polling rather than at deployment.
    FakeApiModel.fakeModel().removeApi(api.getId());

    probe(() -> {
      assertApiUntracked();
      Assert.assertThat(request.get().statusCode(), Matchers.is(200));
      Assert.assertThat(request.get().asString(), Matchers.is("Payload"));
    });
  }

}
