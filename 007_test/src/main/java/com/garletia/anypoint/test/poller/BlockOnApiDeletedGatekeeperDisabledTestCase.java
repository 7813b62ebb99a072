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
 * API changed to BLOCK on API deleted for the disabled gatekeeper mode
 */
public class BlockOnApiDeletedGatekeeperDisabledTestCase extends OnApiDeletedTestCase {

  @ClassRule
  public static RuleChain chain = ruleChain(OnApiDeletedConfiguration.Mode.BLOCK_API, GateKeeperConfiguration.Mode.DISABLED);

  @Test
  public void apiIsBlockedWhenTrackingIfApiDoesNotExistInPlatform() {

    // The API is removed before deployment, so the first tracking attempt finds it missing in the
    // platform. With the gatekeeper disabled, requests still get 200 and the stored policy payload
    // rather than being blocked.
    FakeApiModel.fakeModel().removeApi(api.getId());
    installation.getServer().deployApplications(application);

    probe(() -> {
      assertApiUntracked();
      assertThat(request.get().statusCode(), is(HttpStatus.SC_OK));
      assertThat(request.get().asString(), is("storedPolicyPayload"));
    });
  }

  @Test
  /*
   * this situation is not the same to having a specific API tracked by the flexible gatekeeper since the policy that is being
   * applied will be the stored one,
   */
  public void apiBlockedOnApiDeletedDetectedByAPoller() {
    installation.getServer().deployApplications(application);
    api.setPolicies(new FakePolicy(1, TEMPLATE_KEY, ImmutableMap.of("payload", "Payload")));

    probe(() -> {
      assertThat(request.get().statusCode(), is(HttpStatus.SC_OK));
      assertThat(request.get().asString(), is("Payload"));
    });

    // Once the poller sees the API is gone it stops tracking it, yet traffic still gets 200 with
    // the payload of the last applied policy.
    FakeApiModel.fakeModel().removeApi(api.getId());

    probe(() -> {
      assertApiUntracked();
      assertThat(request.get().statusCode(), is(HttpStatus.SC_OK));
      assertThat(request.get().asString(), is("Payload"));
    });
  }
}
