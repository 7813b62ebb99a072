/*
 * Runs two-node cluster scenarios with client mode on, checking how each node's API configuration
 * cache and tracking service drive policy and SLA calls on the mocked services. Nodes are indexed
 * 0 and 1, called primary and secondary in the descriptions, and each test varies which cache
 * initialises first, which node deploys first, and whether a node's platform lookup of API_KEY
 * throws. The mocks, probe, deployPrimary, deploySecondary and verifyRemainingInteractions come
 * from AbstractApiTrackingClusterTestCase, while this class supplies the cluster. Every expected
 * count assumes the steps before it already ran, so the order of calls in a test can't be changed
 * on its own.
 */
package com.garletia.anypoint.test.track;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static java.util.Collections.emptyList;
import static org.junit.rules.RuleChain.outerRule;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.anypoint.tests.infrastructure.installation.HazelcastServer;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;

import io.qameta.allure.Description;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

public class ClientModeEnabledApiTrackingClusterTestCase extends AbstractApiTrackingClusterTestCase {

  /**
   * Static and held by the class rule, so one Hazelcast server serves every test in this class.
   */
  private static HazelcastServer hazelcastServer = new HazelcastServer();
  /**
   * Built once per class: one application from the single-API config, the policy template under
   * POLICY_TEMPLATE_KEY, client mode on and policy deployment disabled. dynamicPort is read during
   * static initialisation, so it must already be a static value visible here.
   */
  private static FakeGatewayClusterInstallation cluster = FakeGatewayClusterInstallation.builder()
      .withApplications(
          ArtifactProvider.buildTestApplication("app", "poller/mule-config-single-api.xml"))
      .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
      .withDynamicPort(dynamicPort)
      .withClientModeEnabled(true)
      .disablePolicyDeployment()
      .build();

  /**
   * outerRule wraps around, so the Hazelcast server starts before the cluster and stops after it;
   * swapping them would start the cluster before its Hazelcast server exists.
   */
  @ClassRule
  public static RuleChain chain = outerRule(hazelcastServer).around(cluster);

  /**
   * Hands the shared static cluster to the base class, which has no other way to reach it.
   */
  @Override
  protected FakeGatewayClusterInstallation getCluster() {
    return cluster;
  }

  @Description("Primary node initialises first and deploys first")
  @Test
  public void primarySecondaryPrimarySecondary() {
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    // Node 1 initialises only after node 0, so node 0's configuration already exists when node 1
    // starts.
    apiConfigurationCache1.initialise(apiTrackingService1);
    // The checks are passed to probe as a lambda, so probe decides when and how often they run,
    // rather than the check running once at this point.
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    probe(() -> {
      // Mockito counts every call since the mock was made, so this times(2) stays inside the later
      // times(3) check rather than being reset.
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    deploySecondary();
    probe(() -> {
      // Worked count: node 0 had 2 platformSet calls after its own deploy, and the secondary
      // deploy adds 1, giving 3; node 1 gets 2, the same as node 0 got from its own deploy.
      verify(policySetDeploymentService0, times(3)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(3)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    // Runs last, once every expected call above has been verified.
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys first, primary tracking fails")
  @Test
  public void primarySecondaryPrimarySecondaryPrimaryFails() {
    // Deep-stub chain: from here on node 0's platform session throws on getApi(API_KEY). It is
    // stubbed before initialise, so even the first lookup fails.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    // With its lookup failing, node 0 is expected to apply its own initialSet0 instead of
    // platformSet.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    deploySecondary();
    probe(() -> {
      // Node 0 now sees platformSet and platformSlas once each, after the secondary deploy,
      // against 3 each when both lookups succeed.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys first, secondary tracking fails")
  @Test
  public void primarySecondaryPrimarySecondarySecondaryFails() {
    // Only node 1's lookup throws here; node 0 behaves as in the healthy run up to the secondary
    // deploy.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    deploySecondary();
    // Node 1 gets platformSet once, not twice as in the healthy run, and node 0 has no third call.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet));
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys first, secondary tracking fails")
  @Test
  public void primarySecondaryPrimarySecondarySecondaryNotFound() {
    // NotFoundException instead of HttpResponseException, yet every expectation matches the
    // previous test, so both failure types must lead to the same calls.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new NotFoundException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    deploySecondary();
    // times(1) is the same check as a plain verify.
    probe(() -> verify(policySetDeploymentService1, times(1)).policiesForApi(API_KEY, platformSet));
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys before secondary init")
  @Test
  public void primaryPrimarySecondarySecondary() {
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    // Node 0 deploys while node 1's cache doesn't exist yet, so only node 0's mocks are checked
    // next.
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    apiConfigurationCache1.initialise(apiTrackingService1);
    // Node 1 starts after the platform data arrived, so it conciliates platformPolicies rather
    // than initialPolicies0.
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies));
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService0, times(3)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(3)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys before secondary init, primary tracking fails")
  @Test
  public void primaryPrimarySecondarySecondaryPrimaryFails() {
    // Same order as primaryPrimarySecondarySecondary, with node 0's lookup throwing.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    deployPrimary();
    // Without platform data node 0 uses initialSet0.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    apiConfigurationCache1.initialise(apiTrackingService1);
    // Node 1 then conciliates initialPolicies0, since node 0 never got platform policies.
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  /**
   * Overrides the base-class scenario, so only these expectations are checked for it.
   */
  @Override
  @Description("Primary node initialises first and deploys before secondary init, both tracking fails")
  @Test
  public void primaryPrimarySecondarySecondaryBothFails() {
    // Both lookups throw, so no platformSet or platformSlas call is expected anywhere in this
    // test.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    deployPrimary();
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    // After its own deploy, node 1 also falls back to node 0's initialSet0, not a set of its own.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first, secondary deploys first")
  @Test
  public void primarySecondarySecondaryPrimary() {
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    // Node 1 deploys while node 0 is already up, the reverse of primarySecondaryPrimarySecondary.
    deploySecondary();
    probe(() -> {
      // Platform policies reach node 0 through conciliatePolicies, even though node 0 hasn't
      // deployed yet.
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      // Node 1's counts go 2 to 3 because of the primary deploy, the mirror of the primary-first
      // counts.
      verify(policySetDeploymentService1, times(3)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(3)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first, secondary deploys first, primary tracking fails")
  @Test
  public void primarySecondarySecondaryPrimaryPrimaryFails() {
    // Node 0's lookup throws, but node 1 deploys first and succeeds.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    deployPrimary();
    // Node 0 gets platformSet only once, against 2 in the healthy run, and node 1 gains no third
    // call.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet));
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first, secondary deploys first, secondary tracking fails")
  @Test
  public void primarySecondarySecondaryPrimarySecondaryFails() {
    // Node 1's lookup throws while it deploys first.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    // Node 1 applies node 0's initialSet0, not initialSet1, because node 0 initialised first.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));
    deployPrimary();
    probe(() -> {
      // The primary deploy succeeds, so both nodes now receive platformSet and platformSlas.
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys first")
  @Test
  public void secondaryPrimarySecondaryPrimary() {
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    // Node 0 initialises second, which checks whether initialisation order changes the outcome.
    apiConfigurationCache0.initialise(apiTrackingService0);
    // Even though node 1 initialised first, node 1 still conciliates initialPolicies0, the same as
    // in the primary-first tests.
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(3)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(3)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys first, primary tracking fails")
  @Test
  public void secondaryPrimarySecondaryPrimaryPrimaryFails() {
    // Node 0's lookup throws, though node 1 deploys first.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    deployPrimary();
    // Only one platformSet call on node 0, as in primarySecondarySecondaryPrimaryPrimaryFails.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet));
    verifyRemainingInteractions();
  }

  /**
   * Overrides the base-class scenario with client-mode expectations.
   */
  @Override
  @Description("Secondary node initialises first and deploys first, secondary tracking fails")
  @Test
  public void secondaryPrimarySecondaryPrimarySecondaryFails() {
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    // Node 1's lookup fails, so it falls back to initialSet0.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys first, both tracking fails")
  @Test
  public void secondaryPrimarySecondaryPrimaryBothFails() {
    // Both lookups throw, so no platform data reaches either node.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deploySecondary();
    // Each node ends with only initialSet0, checked once per deploy.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));
    deployPrimary();
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init")
  @Test
  public void secondarySecondaryPrimarPrimary() {
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    // Node 1 deploys before node 0's cache exists, so only node 1's mocks are checked next.
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    apiConfigurationCache0.initialise(apiTrackingService0);
    // Node 0 joins after the platform data, so it conciliates platformPolicies.
    probe(() -> verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies));
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(3)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(3)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init, primary tracking fails")
  @Test
  public void secondarySecondaryPrimarPrimaryPrimaryFails() {
    // Node 1 deploys alone and succeeds before node 0's lookup is tried.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    deploySecondary();
    probe(() -> {
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies));
    deployPrimary();
    // Node 0 gets platformSet once, from the earlier secondary data, not twice.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet));
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init, secondary tracking fails")
  @Test
  public void secondarySecondaryPrimarPrimarySecondaryFails() {
    // Node 1's lookup throws while node 1 is the only node.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    deploySecondary();
    // Alone and without platform data, node 1 uses its own initialSet1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet1));
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> {
      // When node 0 joins, node 1 switches to initialSet0 and receives an empty SLA list, not
      // platformSlas.
      verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
      verify(contractSnapshots1).slas(API_KEY, emptyList());
    });
    deployPrimary();
    probe(() -> {
      // The primary deploy succeeds, so node 0 gets the usual 2 calls and node 1 gets its first
      // platformSet and platformSlas.
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init, both tracking fails")
  @Test
  public void secondarySecondaryPrimarPrimaryBothFails() {
    // Both lookups throw; node 1 starts alone as in the previous test.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    deploySecondary();
    // The same initialSet1 fallback, since node 1 is alone.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet1));
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> {
      // Node 0 joining moves node 1 to initialSet0 and an empty SLA list.
      verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
      verify(contractSnapshots1).slas(API_KEY, emptyList());
    });
    deployPrimary();
    // Node 0's failed deploy leaves it on initialSet0 too.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first")
  @Test
  public void secondaryPrimaryPrimarySecondary() {
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    // Node 1 initialises first, but node 0 deploys first in this test.
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      // Node 1 conciliates platformPolicies coming from node 0's deploy.
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    deploySecondary();
    probe(() -> {
      // Counts match primarySecondaryPrimarySecondary, so initialisation order doesn't change them
      // here.
      verify(policySetDeploymentService0, times(3)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(3)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first, secondary tracking fails")
  @Test
  public void secondaryPrimaryPrimarySecondarySecondaryFails() {
    // Node 1's lookup throws; node 0 deploys first and succeeds.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    deploySecondary();
    // Node 1 has one platformSet call and node 0 stays at 2.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet));
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first, primary tracking fails")
  @Test
  public void secondaryPrimaryPrimarySecondaryPrimaryFails() {
    // Node 0's lookup throws though node 0 deploys first.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    // Node 0 falls back to initialSet0 until node 1 deploys.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    deploySecondary();
    probe(() -> {
      // After the secondary deploy, node 0 gets platformSet and platformSlas once each, and node 1
      // gets 2 each.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first, both tracking fails")
  @Test
  public void secondaryPrimaryPrimarySecondaryBothFails() {
    // Both lookups throw, so every node stays on initialSet0.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));
    deployPrimary();
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));
    deploySecondary();
    // Node 1 also applies initialSet0, matching node 0.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys before secondary init, secondary tracking fails")
  @Test
  public void primaryPrimarySecondarySecondarySecondaryFails() {
    // Node 1's lookup throws; node 0 deploys alone first and succeeds.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    // create nodes
    apiConfigurationCache0.initialise(apiTrackingService0);
    deployPrimary();
    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    apiConfigurationCache1.initialise(apiTrackingService1);
    // Node 1 joins after the platform data, so it conciliates platformPolicies.
    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies));
    deploySecondary();
    probe(() -> {
      // Node 0 stays at 2 calls rather than 3, because node 1's failed deploy adds nothing on node
      // 0; node 1 gets platformSet once.
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
    });
    verifyRemainingInteractions();
  }
}
