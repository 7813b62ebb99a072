package com.garletia.anypoint.test.track;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garletia.anypoint.retry.RunnableRetrier;
import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServer;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.replication.DistributedApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTracker;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.DefaultApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.RetriableApiTracker;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.gw.reflection.Inspector;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import io.qameta.allure.Description;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.probe.PollingProber;

public abstract class AbstractApiTrackingClusterTestCase extends AbstractMuleTestCase {

    protected static ClusterDynamicPort dynamicPort = new ClusterDynamicPort("port");

    protected PolicySetDeploymentService policySetDeploymentService0;
    protected PolicySetDeploymentService policySetDeploymentService1;
    protected DefaultApiService apiService0;
    protected DefaultApiService apiService1;
    protected ApiPlatformSessionFactory platformSessionFactory0;
    protected ApiPlatformSessionFactory platformSessionFactory1;
    protected List<PolicyDefinition> platformPolicies;
    protected List<PolicyDefinition> initialPolicies0;
    protected List<PolicyDefinition> initialPolicies1;
    protected PolicySet platformSet;
    protected PolicySet initialSet0;
    protected PolicySet initialSet1;
    protected List<Sla> platformSlas;
    protected ApiConfigurationCache apiConfigurationCache0;
    protected ApiConfigurationCache apiConfigurationCache1;
    protected ContractSnapshots contractSnapshots0;
    protected ContractSnapshots contractSnapshots1;
    protected ApiTrackingService apiTrackingService0;
    protected ApiTrackingService apiTrackingService1;

    @Before
    public void setUp() {
        FakeGatewayServer muleServer0 = getCluster().getNode(0);
        FakeGatewayServer muleServer1 = getCluster().getNode(1);
        // Every createLock call on either node returns this one ReentrantLock, so both in-process
        // caches block on the same lock, as if it were a single cluster-wide lock.
        Lock sharedLock = new ReentrantLock();
        LockFactory sharedLockFactory = mock(LockFactory.class);
        when(sharedLockFactory.createLock(any())).thenReturn(sharedLock);
        HazelcastClusterCoreExtension hazelcastClusterCoreExtension0 = muleServer0.getCoreExtension(HazelcastClusterCoreExtension.class);
        HazelcastClusterCoreExtension hazelcastClusterCoreExtension1 = muleServer1.getCoreExtension(HazelcastClusterCoreExtension.class);
        apiService0 = new DefaultApiService(muleServer0.getDeploymentService());
        apiService1 = new DefaultApiService(muleServer1.getDeploymentService());
        OnApiDeletedConfiguration onApiDeletedConfiguration = new GatewayConfiguration().onApiDeletedConfiguration();
        // mule.home is pointed at node 0's home just before node 0's cache and repository are
        // built, and at node 1's home before node 1's. Moving these constructions past the second
        // assignment would build them while mule.home names the other node. After setUp the
        // property is left on node 1's home.
        System.setProperty("mule.home", muleServer0.getMuleHome().getAbsolutePath());
        policySetDeploymentService0 = mock(PolicySetDeploymentService.class);
        contractSnapshots0 = mock(ContractSnapshots.class);
        apiConfigurationCache0 = new DistributedApiConfigurationCache(apiService0, policySetDeploymentService0, contractSnapshots0, sharedLockFactory, hazelcastClusterCoreExtension0.getHazelcastManager(), new MapDBContractRepository());
        apiTrackingService0 =  new DefaultApiTrackingService(apiService0, policySetDeploymentService0, apiConfigurationCache0, contractSnapshots0, null, onApiDeletedConfiguration);
        System.setProperty("mule.home", muleServer1.getMuleHome().getAbsolutePath());
        policySetDeploymentService1 = mock(PolicySetDeploymentService.class);
        contractSnapshots1 = mock(ContractSnapshots.class);
        apiConfigurationCache1 = new DistributedApiConfigurationCache(apiService1, policySetDeploymentService1, contractSnapshots1, sharedLockFactory, hazelcastClusterCoreExtension1.getHazelcastManager(), new MapDBContractRepository());
        apiTrackingService1 =  new DefaultApiTrackingService(apiService1, policySetDeploymentService1, apiConfigurationCache1, contractSnapshots1, null, onApiDeletedConfiguration);

        platformSessionFactory0 = mock(ApiPlatformSessionFactory.class);
        platformSessionFactory1 = mock(ApiPlatformSessionFactory.class);
        when(platformSessionFactory0.create()).thenReturn(mock(ApiPlatformSession.class));
        when(platformSessionFactory1.create()).thenReturn(mock(ApiPlatformSession.class));
        final GatewayConfiguration gatewayConfiguration = new GatewayConfiguration();
        // Each node gets a retrying tracker as a deployment listener. deployPrimary and
        // deploySecondary trigger tracking through these listeners.
        apiService0.addDeploymentListener(new RetriableApiTracker(new ApiTracker(apiTrackingService0, platformSessionFactory0, RecoverableExceptionMessageLogger::new),
                apiTrackerRetrier(gatewayConfiguration)));
        apiService1.addDeploymentListener(new RetriableApiTracker(new ApiTracker(apiTrackingService1, platformSessionFactory1, RecoverableExceptionMessageLogger::new),
                apiTrackerRetrier(gatewayConfiguration)));

        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, null, 1, new PolicyConfiguration(Collections.emptyMap()));
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId-2", POLICY_TEMPLATE_KEY, API_KEY, null, 1, new PolicyConfiguration(Collections.emptyMap()));
        PolicyDefinition policyDefinition3 = new PolicyDefinition("policyId-3", POLICY_TEMPLATE_KEY, API_KEY, null, 1, new PolicyConfiguration(Collections.emptyMap()));
        platformPolicies = Lists.newArrayList(policyDefinition, policyDefinition2);
        initialPolicies0 = Lists.newArrayList(policyDefinition2);
        initialPolicies1 = Lists.newArrayList(policyDefinition3);
        platformSet = new PolicySet(platformPolicies, PolicySet.PolicySetOrigin.PLATFORM);
        initialSet0 = new PolicySet(initialPolicies0, PolicySet.PolicySetOrigin.FILE_SYSTEM);
        initialSet1 = new PolicySet(initialPolicies1, PolicySet.PolicySetOrigin.FILE_SYSTEM);
        platformSlas = Lists.newArrayList(new Sla(1, new Tier[0]), new Sla(2, new Tier[0]));

        // Deep stubs make getters that are not stubbed return mocks instead of null.
        ApiResponse response = mock(ApiResponse.class, RETURNS_DEEP_STUBS);
        Mockito.when(response.getPolicySet()).thenReturn(platformSet);
        Mockito.when(response.getSlas()).thenReturn(platformSlas);

        // create() always returns the same session mock, so this stubs getApi on the session the
        // tracker will use. The tests re-stub it through the same chain.
        Mockito.when(platformSessionFactory0.create().getApi(API_KEY)).thenReturn(response);
        Mockito.when(platformSessionFactory1.create().getApi(API_KEY)).thenReturn(response);

        // Each node starts with different stored presets: node 0 with [policyId-2] (initialSet0),
        // node 1 with [policyId-3] (initialSet1). The platform has [policyId, policyId-2].
        Mockito.when(policySetDeploymentService0.storedOnlinePoliciesByApi()).thenReturn(ImmutableMap.of(API_KEY, initialPolicies0));
        Mockito.when(policySetDeploymentService1.storedOnlinePoliciesByApi()).thenReturn(ImmutableMap.of(API_KEY, initialPolicies1));
    }

    @After
    public void tearDown() {
        // The caches are reached by reflection and their "entries" map emptied so the next test
        // starts with no cached API configuration. Without this, state left by one scenario would
        // change what the next scenario reconciles.
        ConcurrentMap map0 = new Inspector(apiConfigurationCache0).read("entries");
        map0.clear();
        ConcurrentMap map1 = new Inspector(apiConfigurationCache1).read("entries");
        map1.clear();
    }

    /**
     * verify with no count means exactly once, so each node must have read its stored presets
     * exactly once. After that, any call on these mocks not already verified by the test fails it.
     */
    protected void verifyRemainingInteractions() {
        verify(policySetDeploymentService0).storedOnlinePoliciesByApi();
        verify(policySetDeploymentService1).storedOnlinePoliciesByApi();
        verifyNoMoreInteractions(policySetDeploymentService0);
        verifyNoMoreInteractions(policySetDeploymentService1);
        verifyNoMoreInteractions(contractSnapshots0);
        verifyNoMoreInteractions(contractSnapshots1);
    }

    /**
     * Drives the first application on node 0 by hand through initialisation and then successful
     * deployment. This fires the deployment listener registered in setUp. Node 0 is the node the
     * tests call primary.
     */
    protected void deployPrimary() {
        Application application = getCluster().getNode(0).getDeploymentService().getApplications().get(0);
        apiService0.onArtifactInitialised(application.getArtifactName(), application.getRegistry());
        apiService0.onDeploymentSuccess(application.getArtifactName());
    }

    protected void deploySecondary() {
        Application application = getCluster().getNode(1).getDeploymentService().getApplications().get(0);
        apiService1.onArtifactInitialised(application.getArtifactName(), application.getRegistry());
        apiService1.onDeploymentSuccess(application.getArtifactName());
    }

    /**
     * Checks every 500 ms for up to 15 s until the asserter passes, because the effects of
     * tracking are checked by polling rather than once.
     */
    protected void probe(Runnable asserter) {
        new PollingProber(15000, 500).check(new DescriptiveProbe(asserter));
    }

    /**
     * Built from a default GatewayConfiguration. Subclasses can override it to change the retry
     * policy of both nodes' trackers.
     */
    protected RunnableRetrier<ApiKey> apiTrackerRetrier(GatewayConfiguration gatewayConfiguration) {
        return new BackoffRunnableRetrierFactory(gatewayConfiguration).apiTrackerRetrier();
    }

    /**
     * Node 0 of the returned installation acts as primary and node 1 as secondary. The
     * installation must have at least two nodes, each with at least one application.
     */
    protected abstract FakeGatewayClusterInstallation getCluster();

    @Description("Primary node initialises first and deploys first, both tracking fails")
    @Test
    public void primarySecondaryPrimarySecondaryBothFails() {
        // thenThrow replaces the response stubbed in setUp, so every getApi call on either node
        // now fails with an HTTP error.
        when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        // given primary initialises first, polling fails due to platform being unavailable

        apiConfigurationCache0.initialise(apiTrackingService0);

        // when secondary initialises too, polling fails due to platform being unavailable

        apiConfigurationCache1.initialise(apiTrackingService1);

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            // Node 1 is expected to be reconciled with node 0's stored presets ([policyId-2])
            // rather than its own ([policyId-3]), so the presets reach node 1 through the shared
            // configuration cache.
            verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0);
        });

        // when primary deploys, the polling will fail

        deployPrimary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0);
        });

        // when secondary deploys, the polling will fail

        deploySecondary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
        });

        verifyRemainingInteractions();
    }

    @Description("Primary node initialises first and deploys first, secondary tracking fails")
    @Test
    public void primarySecondaryPrimarySecondaryPrimaryNotFound() {
        // A not-found API is expected to fall back to the stored presets exactly as an unavailable
        // platform does.
        when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new NotFoundException(""));
        when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new NotFoundException(""));
        // given primary initialises first, polling fails as the API is not found

        apiConfigurationCache0.initialise(apiTrackingService0);

        // when secondary initialises too, polling fails as the API is not found

        apiConfigurationCache1.initialise(apiTrackingService1);

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0);
        });

        // when primary deploys, the polling will fail

        deployPrimary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0);
        });

        // when secondary deploys, the polling will fail

        deploySecondary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
        });

        verifyRemainingInteractions();
    }

    @Description("Primary node initialises first, secondary deploys first, both tracking fails")
    @Test
    public void primarySecondarySecondaryPrimaryBothFails() {
        when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        // given primary initialises first, polling fails due to platform being unavailable

        apiConfigurationCache0.initialise(apiTrackingService0);

        // when secondary initialises too, polling fails due to platform being unavailable

        apiConfigurationCache1.initialise(apiTrackingService1);

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0);
        });

        // when secondary deploys, the polling will fail

        deploySecondary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
        });

        // when primary deploys, the polling will fail

        deployPrimary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0);
        });

        verifyRemainingInteractions();
    }

    @Description("Primary node initialises first and deploys before secondary init, both tracking fails")
    @Test
    public void primaryPrimarySecondarySecondaryBothFails() throws Exception {
        when(platformSessionFactory0.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        // when primary initialises first, polling fails due to platform being unavailable

        apiConfigurationCache0.initialise(apiTrackingService0);

        // when primary deploys, polling fails due to platform being unavailable

        deployPrimary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService0).policiesForApi(API_KEY, initialSet0);
        });

        // when secondary initialises too, polling fails due to platform being unavailable

        apiConfigurationCache1.initialise(apiTrackingService1);

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0);
        });

        // when secondary deploys, the polling will fail

        deploySecondary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
        });

        verifyRemainingInteractions();
    }

    @Description("Secondary node initialises first and deploys first, secondary tracking fails")
    @Test
    public void secondaryPrimarySecondaryPrimarySecondaryFails() throws Exception {
        // Only node 1 fails here. Node 0 keeps the platform response stubbed in setUp, so any
        // platform data node 1 ends up with must come from node 0's tracking.
        when(platformSessionFactory1.create().getApi(API_KEY)).thenThrow(new HttpResponseException(""));
        // when secondary initialises first, polling fails due to platform being unavailable

        apiConfigurationCache1.initialise(apiTrackingService1);

        // when primary initialises too, polling gets data from platform and trackers are created

        apiConfigurationCache0.initialise(apiTrackingService0);

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).conciliatePolicies(API_KEY, initialPolicies0);
        });

        // when secondary deploys, polling fails due to platform being unavailable

        deploySecondary();

        // then internal presets are reported as there is no platform information to use

        probe(() -> {
            verify(policySetDeploymentService1).policiesForApi(API_KEY, initialSet0);
        });

        // when primary deploys, polling gets data from platform and trackers update platform information across both nodes

        deployPrimary();

        // then internal presets are overridden by platform information provided by trackers

        probe(() -> {
            // Node 1's own getApi still throws, so these platform policies and SLAs reach node 1
            // only through what node 0 tracked.
            verify(policySetDeploymentService0).policiesForApi(API_KEY, platformSet);
            verify(policySetDeploymentService1).policiesForApi(API_KEY, platformSet);
            verify(contractSnapshots0).slas(API_KEY, platformSlas);
            verify(contractSnapshots1).slas(API_KEY, platformSlas);
        });

        // Also fails the test if node 0 received any reconciliation call or node 1 received one
        // other than the one verified above.
        verifyRemainingInteractions();
    }

}
