/*
 * Runs two-node cluster scenarios against one shared fake gateway installation and checks, through
 * mock verifications, which policy set and SLA list each node passes to its deployment and
 * contract collaborators. Node 0 is the node the descriptions call primary and node 1 the
 * secondary: the "PrimaryFails" tests stub platformSessionFactory0 and the "SecondaryFails" tests
 * stub platformSessionFactory1. Each test orders initialise, deployPrimary and deploySecondary
 * differently and may make getApi throw for one or both nodes. After each step it hands a block of
 * verifications to probe before taking the next step. The mocks, expected sets and helpers all
 * come from the base class.
 */
package com.garletia.anypoint.test.track;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static java.util.Collections.emptyList;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;

import io.qameta.allure.Description;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;

public abstract class ApiTrackingClusterBaseTestCase extends AbstractApiTrackingClusterTestCase {

  /**
   * As a JUnit 4 class rule on a static field, the installation is started once before the first
   * test of the class and stopped after the last, so every test method runs against it.
   * dynamicPort is inherited static state, and superclass static initialisation runs before this
   * initialiser, so the port is already set when configureBuilder reads it.
   */
  @ClassRule
  public static FakeGatewayClusterInstallation cluster =
      configureBuilder(FakeGatewayClusterInstallation.builder()).build();

  /**
   * Registers one application named "app" from poller/mule-config-single-api.xml and one policy
   * template under POLICY_TEMPLATE_KEY, binds the inherited dynamicPort, and turns off client mode
   * and policy deployment; the caller then builds. It is static because the static field
   * initialiser above calls it.
   */
  private static FakeGatewayClusterInstallation.Builder configureBuilder(FakeGatewayClusterInstallation.Builder builder) {
    return builder
        .withApplications(buildTestApplication("app", "poller/mule-config-single-api.xml"))
        .withPolicyTemplates(buildTestPolicyTemplate(PolicyTestValuesConstants.POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
        .withDynamicPort(dynamicPort)
        .withClientModeEnabled(false)
        .disablePolicyDeployment();
  }

  /**
   * Supplies the class-rule installation to the base class, which reaches the cluster through this
   * hook rather than the field.
   */
  @Override
  protected FakeGatewayClusterInstallation getCluster() {
    return cluster;
  }

  @Description("Primary node initialises first and deploys first")
  @Test
  public void primarySecondaryPrimarySecondary() {
    // Both nodes initialise before either deploys. The first probe expects node 1 to be
    // conciliated with node 0's initialPolicies0, whichever node deploys later.
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    probe(() -> {
      // After node 0 deploys and tracks the platform, node 1 is conciliated again, this time with
      // platformPolicies, while only node 0 has its SLAs recorded.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    deploySecondary();

    probe(() -> {
      // Mockito's verify counts every matching call made so far, so times(2) requires node 0 to
      // have applied platformSet exactly twice: once for its own deploy and once more after node 1
      // deployed. The same count holds for its SLAs.
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    // Every test ends by letting the base class check the interactions that the verifications
    // above did not cover.
    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys first, primary tracking fails")
  @Test
  public void primarySecondaryPrimarySecondaryPrimaryFails() {
    // The stub is installed before either node initialises, so node 0's very first getApi call for
    // API_KEY already throws.
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    // Because node 0 cannot reach the platform, its deploy applies initialSet0 instead of
    // platformSet, and no SLAs are verified for it yet.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    deploySecondary();

    probe(() -> {
      // Once node 1 deploys and tracks successfully, node 0 is moved to platformSet as well. Each
      // node therefore ends with exactly one platformSet call and one platform SLA list.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys first, secondary tracking fails")
  @Test
  public void primarySecondaryPrimarySecondarySecondaryFails() {
    // Only node 1's getApi throws; node 0 tracks normally.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    deploySecondary();

    // Node 1's own tracking fails, yet its deploy applies platformSet, having already received
    // platformPolicies from node 0 in the earlier probe. No SLAs are verified for node 1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys first, secondary tracking fails")
  @Test
  @Ignore("TODO: AGW-2721 Flaky test")
  public void primarySecondaryPrimarySecondarySecondaryNotFound() {
    // NotFoundException is thrown here instead of HttpResponseException.
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new NotFoundException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    probe(() -> {
      // Unlike the HttpResponseException variant, this probe does not verify a conciliatePolicies
      // call with platformPolicies on node 1.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    deploySecondary();

    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys before secondary init")
  @Test
  public void primaryPrimarySecondarySecondary() {
    // Node 0 initialises and deploys on its own, and node 1 initialises only after node 0 has
    // applied platformSet.
    apiConfigurationCache0.initialise(apiTrackingService0);

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    apiConfigurationCache1.initialise(apiTrackingService1);

    // Since node 0 already tracked the platform, node 1's first conciliation uses platformPolicies
    // rather than initialPolicies0.
    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies));

    deploySecondary();

    probe(() -> {
      // times(2) again counts node 0's own deploy plus the re-application triggered by node 1's
      // deploy.
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys before secondary init, primary tracking fails")
  @Test
  public void primaryPrimarySecondarySecondaryPrimaryFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);

    deployPrimary();

    // With its tracking failing, node 0 deploys alone with initialSet0.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    apiConfigurationCache1.initialise(apiTrackingService1);

    // Node 1 joins after a failed track on node 0, so it is conciliated with initialPolicies0, not
    // platformPolicies.
    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    probe(() -> {
      // Node 1's successful deploy brings both nodes to platformSet, each exactly once.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first and deploys before secondary init, secondary tracking fails")
  @Test
  public void primaryPrimarySecondarySecondarySecondaryFails() {
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    apiConfigurationCache1.initialise(apiTrackingService1);

    // Node 0 tracked successfully before node 1 joined, so node 1 starts from platformPolicies.
    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies));

    deploySecondary();

    // Node 1's failing getApi does not stop its deploy from applying platformSet.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  /**
   * Overrides the base class method of the same name, so for this class these expectations replace
   * the inherited ones.
   */
  @Override
  @Description("Primary node initialises first and deploys before secondary init, both tracking fails")
  @Test
  public void primaryPrimarySecondarySecondaryBothFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);

    deployPrimary();

    // With neither node reaching the platform, node 0 deploys with initialSet0.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() ->
        verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    // Node 1 also deploys with initialSet0, the set it was conciliated to from node 0, rather than
    // its own initialSet1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first, secondary deploys first")
  @Test
  public void primarySecondarySecondaryPrimary() throws Exception {
    // Both nodes initialise, then node 1 deploys first.
    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    probe(() -> {
      // Node 1's successful deploy conciliates node 0 with platformPolicies before node 0 has
      // deployed.
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      // Node 1 applies platformSet twice in total: once for its own deploy and once after node 0
      // deploys.
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first, secondary deploys first, primary tracking fails")
  @Test
  public void primarySecondarySecondaryPrimaryPrimaryFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    probe(() -> {
      // Node 0's tracking fails, but it still receives platformPolicies from node 1's deploy.
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    deployPrimary();

    // Node 0 then deploys with platformSet despite its failing getApi; no SLAs are verified for
    // it.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  @Description("Primary node initialises first, secondary deploys first, secondary tracking fails")
  @Test
  public void primarySecondarySecondaryPrimarySecondaryFails() {
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache0.initialise(apiTrackingService0);
    apiConfigurationCache1.initialise(apiTrackingService1);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    // Node 1 deploys first with a failing getApi and applies initialSet0, the initial policies it
    // was conciliated with, not initialSet1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));

    deployPrimary();

    probe(() -> {
      // Node 0's successful deploy moves both nodes to platformSet.
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys first")
  @Test
  public void secondaryPrimarySecondaryPrimary() {
    // Same expectations as the primary-first scenario, so the order of the two initialise calls
    // does not change what node 1 is first conciliated with.
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    probe(() -> {
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
      // Node 1 deployed and tracked first, so node 0 is conciliated with platformPolicies.
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);

      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys first, primary tracking fails")
  @Test
  public void secondaryPrimarySecondaryPrimaryPrimaryFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    probe(() -> {
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies);

      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    deployPrimary();

    // Node 0's failed tracking is masked by the platformPolicies it already received, so its
    // deploy applies platformSet.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys first, both tracking fails")
  @Test
  public void secondaryPrimarySecondaryPrimaryBothFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deploySecondary();

    // With both tracks failing, each deploy applies initialSet0 and no SLAs are verified for
    // either node.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));

    deployPrimary();

    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init")
  @Test
  public void secondarySecondaryPrimarPrimary() {
    // Node 1 initialises and deploys before node 0 exists; its tracking succeeds, so it applies
    // platformSet straight away.
    apiConfigurationCache1.initialise(apiTrackingService1);

    deploySecondary();

    probe(() -> {
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    apiConfigurationCache0.initialise(apiTrackingService0);

    // Node 0 joins after node 1 tracked, so its first conciliation already uses platformPolicies.
    probe(() ->
        verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies));

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      // Node 1 applies platformSet a second time after node 0 deploys, giving a total count of
      // two.
      verify(policySetDeploymentService1, times(2)).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1, times(2)).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init, primary tracking fails")
  @Test
  public void secondarySecondaryPrimarPrimaryPrimaryFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);

    deploySecondary();

    probe(() -> {
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    apiConfigurationCache0.initialise(apiTrackingService0);

    // Node 0's getApi fails, but it joins after node 1 tracked and is conciliated with
    // platformPolicies.
    probe(() ->
        verify(policySetDeploymentService0).conciliatePolicies(API_KEY, platformPolicies));

    deployPrimary();

    // Node 0's deploy then applies platformSet without its own successful track.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init, secondary tracking fails")
  @Test
  public void secondarySecondaryPrimarPrimarySecondaryFails() {
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);

    deploySecondary();

    // Node 1 is alone and its tracking fails, so it deploys with its own initialSet1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet1));

    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> {
      // When node 0 initialises, node 1 applies again, now with initialSet0.
      verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);

      // Mockito matches arguments by equals, and List.equals makes emptyList() equal to any empty
      // list, so node 1 must receive an empty SLA list here.
      verify(contractSnapshots1).slas(API_KEY, emptyList());
    });

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      // Node 0's successful deploy moves both nodes to platformSet.
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first and deploys before primary init, both tracking fails")
  @Test
  public void secondarySecondaryPrimarPrimaryBothFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);

    deploySecondary();

    // Both nodes fail; node 1 alone first deploys with initialSet1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet1));

    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> {
      verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);

      verify(contractSnapshots1).slas(API_KEY, emptyList());
    });

    deployPrimary();

    // Node 0's deploy applies initialSet0; node 1 stays on the initialSet0 it received when node 0
    // joined.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first")
  @Test
  public void secondaryPrimaryPrimarySecondary() {
    // Expectations match the primary-first scenario with both nodes initialising before any
    // deploy; only the initialise order is reversed.
    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    deploySecondary();

    probe(() -> {
      verify(policySetDeploymentService0, times(2)).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0, times(2)).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first, primary tracking fails")
  @Test
  public void secondaryPrimaryPrimarySecondaryPrimaryFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    // As in the other primary-failure scenarios, node 0's deploy falls back to initialSet0 until
    // node 1 tracks successfully.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    deploySecondary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
      verify(contractSnapshots1).slas(API_KEY, platformSlas);
    });

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first, secondary tracking fails")
  @Test
  public void secondaryPrimaryPrimarySecondarySecondaryFails() {
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    probe(() -> {
      verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
      // Node 0 tracked successfully, so node 1 is conciliated with platformPolicies before its own
      // failing deploy.
      verify(policySetDeploymentService1).conciliatePolicies(API_KEY, platformPolicies);

      verify(contractSnapshots0).slas(API_KEY, platformSlas);
    });

    deploySecondary();

    // Node 1 still applies platformSet on deploy; no SLAs are verified for it.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet));

    verifyRemainingInteractions();
  }

  @Description("Secondary node initialises first, primary deploys first, both tracking fails")
  @Test
  public void secondaryPrimaryPrimarySecondaryBothFails() {
    when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
    when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));

    apiConfigurationCache1.initialise(apiTrackingService1);
    apiConfigurationCache0.initialise(apiTrackingService0);

    probe(() -> verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0));

    deployPrimary();

    // With both tracks failing, node 0 deploys with initialSet0.
    probe(() -> verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0));

    deploySecondary();

    // Node 1 deploys with initialSet0 as well, the set from its initial conciliation, rather than
    // initialSet1.
    probe(() -> verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0));

    verifyRemainingInteractions();
  }
}
