package com.garletia.anypoint.tests.infrastructure;

import com.google.common.collect.ImmutableList;
import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.anypoint.tests.infrastructure.exception.AppDeploymentException;
import com.garletia.anypoint.tests.infrastructure.exception.AppUndeploymentException;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionServicesLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.ApisPollerPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.ClientsPlatformInteractionLifecycleAdapter;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.DisabledClientsPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.KeepAlivePlatformInteractionLifecycleAdapter;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.hdp.listener.HdpDeploymentListener;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.ClientFactory;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.service.api.manager.ServiceManager;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.deployment.FakeMuleServer;

public class FakeGatewayServer extends FakeMuleServer {

    private final PolicyStore policyStore;
    /**
     * Field initializers run after the super constructor returns, so getMuleHome() is already set
     * here and both folders exist before the constructor body runs.
     */
    private final File policiesDir = createFolder("policies");
    /**
     * mkdirs creates any missing parents, so this works even if the line above had not created
     * policies first.
     */
    private final File hdpRegistryDir = createFolder("policies/hdp-api-registry");
    /**
     * Only stored and returned here; equals and hashCode ignore it.
     */
    private final String clusterId;

    /**
     * A constructor with the basic Mule Server attributes.
     *
     * @param initialCoreExtensions The Core Extensions to initialise the server with
     * @param clusterId             The runtime's cluster id
     */
    public FakeGatewayServer(String muleHomePath, List<MuleCoreExtension> initialCoreExtensions, String clusterId)
    {
        super(muleHomePath, initialCoreExtensions);
        policyStore = new DefaultPolicyStore(new EncryptedPropertiesSerializer());
        this.clusterId = clusterId;
    }

    /**
     * @return the directory to be used to store policies (both the applied ones and the definitions)
     */
    public File getPoliciesDir() {
        return policiesDir;
    }

    /**
     * Uses reflection to get a Core Extension from the Server instance
     *
     * @param coreExtensionClass the class of the Core Extension to be retrieved
     * @param <T>                The type of the Core Extension
     * @return the Core Extension instance
     */
    public <T extends MuleCoreExtension> T getCoreExtension(Class<T> coreExtensionClass) {
        // Reads the private coreExtensions field of the parent server by reflection, because the
        // parent gives no accessor for it.
        List<MuleCoreExtension> coreExtensions = new Inspector(this).read("coreExtensions");
        // Matching uses isAssignableFrom, so a subclass of the requested type also matches and the
        // first match in list order wins; an absent extension throws IllegalArgumentException
        // rather than returning null.
        return coreExtensions.stream()
                .filter(c -> coreExtensionClass.isAssignableFrom(c.getClass()))
                .findFirst()
                .map(coreExtensionClass::cast)
                .orElseThrow(() -> new IllegalArgumentException("Core Extension not present in Server"));
    }

    /**
     * Uses reflection to get a the Mule Runtime Deployment Service from the Server instance.
     *
     * @return the Mule Runtime's Deployment Service instance
     */
    public DeploymentService getDeploymentService() {
        try {
            // The true flag forces access to the non-public field; the checked
            // IllegalAccessException is rethrown unchecked so callers need no throws clause.
            return (DeploymentService) FieldUtils.readField(this, "deploymentService", true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deploys an array of applications in the Mule Server.
     * Only one deployment is performed at a time and each deployment is checked to succeed, checking it a second time if
     * necessary (failing if the second check does).
     *
     * @param applications the application packaged in an {@link Artifact}
     */
    public FakeGatewayServer deployApplications(Artifact... applications) {
        // Apps are installed and checked one at a time, in array order, so a failure stops the
        // loop and later apps are never copied.
        ImmutableList.copyOf(applications).forEach(app -> {
            try {
                installApplication(app);
                assertDeploymentSuccess(app.getName());
            } catch (AssertionError e) {
                try {
                    // The jar is not copied again; this only gives the server a second full check
                    // window to finish the deployment.
                    assertDeploymentSuccess(app.getName());
                } catch (AssertionError e2) {
                    throw new AppDeploymentException("App " + app.getName() + " could not be correctly deployed");
                }
            }
        });
        return this;
    }

    /**
     * Deploys an array of applications in the Mule Server expecting a deployment failure for every one of them.
     *
     * @param applications the application packaged in an {@link Artifact}
     */
    public FakeGatewayServer deployApplicationsExpectingFailure(Artifact... applications) {
        // Stops at the first app that deploys cleanly, so the apps after it are never installed.
        ImmutableList.copyOf(applications).forEach(app -> {
            try {
                installApplication(app);
                // The AssertionError means the app deployed when a failure was expected.
                assertDeploymentFailure(app.getName());
            } catch (AssertionError e) {
                throw new AppDeploymentException("App " + app.getName() + " was expected to cause a deployment failure but it did not");
            }
        });
        return this;
    }

    /**
     * Installs a list of applications in the Mule Server by just copying their jar files to the apps dir.
     *
     * @param applications a list of applications packaged in an {@link Artifact}
     */
    public void installApplications(List<Artifact> applications) {
        // Copy only: nothing waits for or checks the deployment.
        applications.forEach(this::installApplication);
    }

    /**
     * Installs a list of domains to the Mule Server by just copying their jar files to the domains dir.
     *
     * @param domains a list of domains packaged in an {@link Artifact}
     */
    public void installDomains(List<Artifact> domains) {
        domains.forEach(this::installDomain);
    }

    /**
     * Installs a domain in the Mule Server by just copying its jar file to the domains dir.
     *
     * @param domain a domain packaged in an {@link Artifact}
     */
    private void installDomain(Artifact domain) {
        try {
            // Copy only: the server picks the domain up from the domains dir on its own.
            FileUtils.copyFileToDirectory(domain.getJarFile(), new File(getMuleHome(), "domains"));
        } catch (IOException e) {
            throw new AppDeploymentException("Error copying domain jar to domains dir", e);
        }
    }

    /**
     * Undeploys an application given its name by deleting its anchor file and waits the Mule Server to undeploy it.
     * If the anchor file is not present, it will force the undeployment by deleting the application folder.
     *
     * @param appName the application name
     */
    public FakeGatewayServer undeployApplication(String appName) {
        // The reset happens before the anchor or folder is touched, so it comes before anything
        // that removal sets off.
        resetDeploymentListener();
        final Application application = getDeploymentService().findApplication(appName);
        // The anchor sits next to the app folder, e.g. location /home/apps/my-app gives
        // /home/apps/my-app-anchor.txt.
        File anchor = new File(application.getLocation().getAbsolutePath() + "-anchor.txt");
        // With no anchor, the app folder is deleted instead; if that folder is missing too,
        // undeployFailedApplication throws.
        if (!anchor.exists()) {
            undeployFailedApplication(application);
        } else if (!anchor.delete()) {
            throw new AppUndeploymentException("Error trying to delete anchor file of App " + appName);
        }
        try {
            // Reached from both branches, so a forced folder deletion must also end in a recorded
            // undeployment.
            assertUndeploymentSuccess(appName);
        } catch (AssertionError e) {
            throw new AppUndeploymentException("App " + appName + " was not correctly undeployed");
        }
        return this;
    }

    /**
     * Deploys the provided policy to the Mule Runtime through the {@link MultiplexingPolicyDeploymentService}
     *
     * @param policy the policy to be deployed.
     */
    public FakeGatewayServer deployPolicy(Policy policy) {
        // Only the policy's definition is passed on; its template must already be installed with
        // installPolicyTemplate.
        getPolicyDeploymentService().newPolicy(policy.getPolicyDefinition());
        return this;
    }

    /**
     * Deploys the provided policy definition to the Mule Runtime through the
     * {@link MultiplexingPolicyDeploymentService}. Every policy defintion registered this
     * way must have its related policy template registered in the Runtime (using {@link #installPolicyTemplate}).
     *
     * @param policyDefinition The policy's definition to be deployed.
     */
    public FakeGatewayServer deployPolicy(PolicyDefinition policyDefinition) {
        getPolicyDeploymentService().newPolicy(policyDefinition);
        return this;
    }

    /**
     * Deploys an  api policyset to the specified API through the {@link com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService}
     * This call assumes that the policies (included in the PolicySet) were already deployed in this server
     *
     * @param apiKey    the API where the policyset will be applied
     * @param policySet the policyset to be applied
     */
    public FakeGatewayServer deployPoliciesForApi(ApiKey apiKey, PolicySet policySet) {
        // Only the set is applied here; the policies it names must already be deployed.
        getPolicySetDeploymentService().policiesForApi(apiKey, policySet);
        return this;
    }

    /**
     * Removes an specific policy from the Mule Runtime through the {@link MultiplexingPolicyDeploymentService}
     *
     * @param id the policy's ID
     */
    public FakeGatewayServer undeployPolicy(String id) {
        getPolicyDeploymentService().removePolicyById(id);
        return this;
    }

    /**
     * Removes all the policies present in the policy store from the Mule Runtime and cleans up the .mule folder of the
     * Mule home, so that no data is kept that could impact sucessive test runs.
     */
    public FakeGatewayServer removeAllPoliciesAndContext() {
        // Only definitions held in policyStore are removed. A policy deployed with deployPolicy
        // but never passed to storePolicyDefinition stays deployed.
        allPolicies().forEach(policyDefinition -> getPolicyDeploymentService().removePolicyById(policyDefinition.getId()));
        // Runs after the removals, so they finish before the .mule folder is cleared.
        cleanUpDotMule();
        return this;
    }

    /**
     * Deletes the content of the .mule folder of the Mule home (but not the services or the policy templates dirs).
     */
    private void cleanUpDotMule() {
        final File dotMule = new File(getMuleHome(), ".mule");
        // listFiles returns null when .mule is missing or not a directory, and then nothing is
        // deleted.
        if (dotMule.listFiles() != null) {
            Arrays.asList(dotMule.listFiles()).forEach(file -> {
                // The services and policy-templates directories are kept; a plain file with either
                // name is still deleted.
                if (!isServicesFolder(file) && !isTemplatesFolder(file)) {
                    // deleteQuietly swallows failures, so leftover files raise no error here.
                    FileUtils.deleteQuietly(file);
                }
            });
        }
    }

    /**
     * Will wait until the {@link ApiTrackingService} has tracked the API in the
     * ApiService (for the provided APi Key). If not tracked, will wait a maximum of 20 seconds before failing.
     *
     * @param apiKey API's key
     * @throws AssertionError if after 20 seconds the API could not be tracked
     */
    public void assertApiTracked(final ApiKey apiKey) {
        // Times out after 20,000 ms and checks every 100 ms, so at most about 200 attempts.
        new PollingProber(20_000, 100).check(new DescriptiveProbe(() -> {
            // Presence is asserted first, so the get() below never runs on an empty Optional; a
            // failed assertion just triggers another poll.
            Assert.assertThat(getApiService().get(apiKey).isPresent(), Is.is(true));
            Assert.assertThat(getApiService().get(apiKey).get().getTrackingInfo().isTracked(), CoreMatchers.is(true));
        }, "API " + apiKey + " was not tracked"));
    }

    /**
     * Copies a new registry file for the HDP Deployment Listener to consume (looking for Custom Policies).
     *
     * @return the same server instance
     */
    public FakeGatewayServer updateHdpRegistry(String source, String target) {
        try {
            // The source is looked up on the test classpath; target is a path inside
            // hdpRegistryDir and an existing file there is overwritten.
            URL sourceUri = this.getClass().getClassLoader().getResource(source);
            if (sourceUri == null) {
                // This exception is caught below and wrapped again in another RuntimeException.
                throw new RuntimeException("Resource not found: " + source);
            }
            // new File(URI) accepts only file: URIs, so a resource packed inside a jar fails here
            // with IllegalArgumentException, which is also wrapped.
            FileUtils.copyFile(new File(sourceUri.toURI()), new File(hdpRegistryDir, target));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the current Contract Service instance retrieved from the services of the server
     */
    public ContractService getContractService() {
        // Reads the private serviceManager field of the parent server by reflection.
        ServiceManager serviceManager = new Inspector(this).read("serviceManager");
        // The first service assignable to ContractService is returned; none found throws
        // RuntimeException.
        return (ContractService) serviceManager.getServices()
                .stream()
                .filter(service -> ContractService.class.isAssignableFrom(service.getClass()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Fail to get ContractService"));
    }

    /**
     * @return a list of all the policies present in current {@code policyStore} for this test.
     */
    public List<PolicyDefinition> allPolicies() {
        // Reflects only what was stored in this test's own store, not what the server has
        // deployed.
        return policyStore.load();
    }

    /**
     * This installs a Policy Template into the policy templates folder of the policies dir of the Gateway Server.
     * This way you will be able to deploy that policy type to the gateway.
     *
     * @param policyTemplate the Policy template including jar file and an optional yaml configuration file
     */
    public void installPolicyTemplate(PolicyJar policyTemplate) {
        final File policyTemplatesFolder = new File(getPoliciesDir(), "policy-templates");
        // mkdir is enough because policiesDir is created at construction; it fails if that folder
        // was deleted since.
        if (!policyTemplatesFolder.exists() && !policyTemplatesFolder.mkdir()) {
            throw new RuntimeException("Could not create policy templates folder");
        }
        try {
            // The jar keeps its own file name, and copying the same template again overwrites it.
            FileUtils.copyFileToDirectory(policyTemplate.getJarFile(), policyTemplatesFolder);
        } catch (IOException e) {
            throw new RuntimeException("Could not copy template jar file " + policyTemplate.getName(), e);
        }
        policyTemplate.getYamlFile().ifPresent(yamlFile -> {
            try {
                // The yaml is renamed after the template key, e.g. key name rate-limit gives
                // rate-limit.yaml.
                FileUtils.copyFile(yamlFile, new File(policyTemplatesFolder, policyTemplate.key().getName() + ".yaml"));
            } catch (IOException e) {
                throw new RuntimeException("Could not copy template yaml file " + policyTemplate.getName(), e);
            }
        });
    }

    /**
     * Store the provided {@link PolicyDefinition} into the policy Store.
     * This allows to simulate fetching policies from an external place.
     */
    public void storePolicyDefinition(PolicyDefinition policyDefinition) {
        policyStore.store(policyDefinition);
    }

    /**
     * Used to perform reflection to get the {@link PolicyFactory} from the {@link PolicySetDeploymentService}.
     *
     * @return A PolicyFactoryUsed by the Gateway Server
     */
    public PolicyFactory getPolicyFactory() {
        // Each call reads the field again by reflection, so a replaced factory is seen on the next
        // call.
        return new Inspector(getPolicySetDeploymentService()).read("policyFactory");
    }

    /**
     * Used to perform reflection to get the {@link MultiplexingPolicyDeploymentService} from the
     * {@link PolicySetDeploymentService}.
     *
     * @return A MultiplexingPolicyDeploymentService
     */
    public MultiplexingPolicyDeploymentService getPolicyDeploymentService() {
        // The multiplexing service is reached through the policy set service, not directly from
        // the core extension.
        return new Inspector(getPolicySetDeploymentService()).read("policyDeploymentService");
    }

    /**
     * Uses reflection to get the {@link PolicySetDeploymentService} from the {@link ApiDeploymentCoreExtension}
     *
     * @return the PolicySetDeploymentService instance
     */
    public PolicySetDeploymentService getPolicySetDeploymentService() {
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("policySetDeploymentService");
    }

    /**
     * Uses reflection to get the {@link ApiTrackingService} from the {@link ApiDeploymentCoreExtension}
     *
     * @return the ApiTrackingService instance
     */
    public ApiTrackingService getApiTrackingService() {
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("apiTrackingService");
    }

    /**
     * Gets the {@link ApiService} from the {@link ApiDeploymentCoreExtension}
     *
     * @return the ApiService instance
     */
    public ApiService getApiService() {
        return getCoreExtension(ApiDeploymentCoreExtension.class).getApiService();
    }

    /**
     * Uses reflection to get the {@link HdpDeploymentListener} from the {@link ApiDeploymentCoreExtension}
     *
     * @return the HdpDeploymentListener instance
     */
    public HdpDeploymentListener getHdpDeploymentListener() {
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("hdpDeploymentListener");
    }

    /**
     * Uses reflection to get the {@link ContractSnapshots} from the {@link ApiDeploymentCoreExtension}
     *
     * @return the ContractSnapshots instance, or null while no API has been deployed
     */
    public ContractSnapshots getContractSnapshots() {
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("contractSnapshots");
    }

    /**
     * Uses use reflections to retrieve the specific {@link ClientFactory} that is being used by the {@link ApiDeploymentCoreExtension}
     * If there is no platform interaction lifecycle or the clients platform interaction is disabled, no
     * {@link ClientFactory} is returned.
     *
     * @return a {@link ClientFactory} instance, or null
     */
    public ClientFactory getClientFactory() {
        final Object lifecycle = new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class)).read("platformInteractionServicesLifecycle");
        // A null lifecycle gives null, not an exception.
        if (lifecycle == null) {
            return null;
        }
        final Object clientsLifecycle = new Inspector(lifecycle).read("clientsPlatformInteractionLifecycle");
        // A disabled clients lifecycle gives null too, so callers must handle null in both cases.
        if (clientsLifecycle instanceof DisabledClientsPlatformInteractionLifecycle) {
            return null;
        }
        // The field path lifecycle, poller, retriever, clientFactory follows how the adapter nests
        // these objects; a renamed field breaks the read.
        final Object innerLifecycle = new Inspector(clientsLifecycle).read("lifecycle");
        final Object poller = new Inspector(innerLifecycle).read("poller");
        final Object retriever = new Inspector(poller).read("retriever");
        return new Inspector(retriever).read("clientFactory");
    }

    /**
     * Allows to get the the {@link BackoffScheduler} that is scheduling the execution of the poller that retrieves
     * Clients information in {@link ApiDeploymentCoreExtension}
     *
     * @return the {@link BackoffScheduler} that is scheduling the execution of the clients poller
     */
    public BackoffScheduler getClientsPollersManagerScheduler() {
        // The dotted path is read one field at a time through the nested objects.
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("platformInteractionServicesLifecycle" +
                        ".clientsPlatformInteractionLifecycle" +
                        ".lifecycle" +
                        ".poller" +
                        ".scheduler");
    }

    /**
     * Allows to get the the {@link BackoffScheduler} that is scheduling the execution of the poller that retrieves
     * APIs information in {@link ApiDeploymentCoreExtension}
     *
     * @return the {@link BackoffScheduler} that is scheduling the execution of the apis poller
     */
    public BackoffScheduler getApisPollersManagerScheduler() {
        // pollerLifecycle appears twice because that field is nested inside an object of the same
        // name.
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("platformInteractionServicesLifecycle" +
                        ".apisPlatformInteractionLifecycle" +
                        ".pollerLifecycle" +
                        ".pollerLifecycle" +
                        ".poller" +
                        ".scheduler");
    }

    /**
     * Allows to get the the {@link BackoffScheduler} that is scheduling the execution of the keep alive poller in
     * {@link ApiDeploymentCoreExtension}
     *
     * @return the {@link BackoffScheduler} that is scheduling the execution of the keep alive poller
     */
    public BackoffScheduler getKeepAlivePollersManagerScheduler() {
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("platformInteractionServicesLifecycle" +
                        ".keepAlivePlatformInteractionLifecycle" +
                        ".lifecycle" +
                        ".pollerLifecycle" +
                        ".poller" +
                        ".scheduler");
    }

    /**
     * Allows to know if the Apis Poller was started
     *
     * @return if the Apis Poller was started
     */
    public boolean apiPollerStarted() {
        final PlatformInteractionLifecycle apisPlatformInteractionLifecycle =
                new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                        .read("platformInteractionServicesLifecycle" +
                                ".apisPlatformInteractionLifecycle");
        // && short-circuits, so the scheduler path is read only when the lifecycle has the poller
        // type that holds that field chain.
        return apisPlatformInteractionLifecycle instanceof ApisPollerPlatformInteractionLifecycle
                && getApisPollersManagerScheduler() != null;
    }

    /**
     * Allows to know if the Keep Alive Poller was started
     *
     * @return if the Keep Alive Poller was started
     */
    public boolean keepAlivePollerStarted() {
        final PlatformInteractionLifecycle keepAlivePlatformInteractionLifecycle =
                new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                        .read("platformInteractionServicesLifecycle" +
                                ".keepAlivePlatformInteractionLifecycle");
        // A different lifecycle type returns false without reading the scheduler path.
        return keepAlivePlatformInteractionLifecycle instanceof KeepAlivePlatformInteractionLifecycleAdapter
                && getKeepAlivePollersManagerScheduler() != null;
    }

    /**
     * Allows to know if the Clients Poller was started
     *
     * @return if the Clients Poller was started
     */
    public boolean clientsPollerStarted() {
        final PlatformInteractionLifecycle clientsPlatformInteractionLifecycle =
                new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                        .read("platformInteractionServicesLifecycle" +
                                ".clientsPlatformInteractionLifecycle");
        // Same rule: the type must match and the scheduler must not be null.
        return clientsPlatformInteractionLifecycle instanceof ClientsPlatformInteractionLifecycleAdapter
                && getClientsPollersManagerScheduler() != null;
    }

    /**
     * Allows to know if the Runtime has started any Poller handled by the {@link PlatformInteractionServicesLifecycle} using the provided configuration
     *
     * @return if any Poller was started
     */
    public boolean platformPollersStarted() {
        // Short-circuits at the first poller found to be started.
        return apiPollerStarted() || keepAlivePollerStarted() || clientsPollerStarted();
    }

    /**
     * Get the {@link PlatformInteractionServicesLifecycle} instance that is managing all Platform's Pollers
     * @return a {@link PlatformInteractionServicesLifecycle} instance
     */
    public PlatformInteractionServicesLifecycle getPlatformInteractionLifecycle() {
        return new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class))
                .read("platformInteractionServicesLifecycle");
    }

    /**
     * Forces the Runtime to generate a Gateway Status generation metric
     */
    public void forceGatewayStatusMetric() {
        final Optional<GatewayMetricsAdapter> metricsCollector =
                new Inspector(getCoreExtension(ApiDeploymentCoreExtension.class)).read("metricsCollector");
        // An empty Optional makes this a no-op, so no status event is produced and no error is
        // raised.
        metricsCollector.ifPresent(GatewayMetricsAdapter::generateStatusEvent);
    }

    /**
     * Gets the health check component of the {@link ApiDeploymentCoreExtension}.
     * @return the health check instance of the core extension
     */
    public HealthCheck getHealthCheck() {
        return getCoreExtension(ApiDeploymentCoreExtension.class).healthCheck();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FakeGatewayServer that = (FakeGatewayServer) o;
        // Equality rests only on the Mule home, so two instances on the same home count as equal
        // whatever their clusterId.
        return getMuleHome().equals(that.getMuleHome());
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, which keeps the two consistent.
        return getMuleHome().hashCode();
    }

    /**
     * This method installs an application in the Mule Runtime managed by this {@link FakeGatewayServer}.
     * For this it copies the jar file of the application to the apps dir of the server.
     */
    private void installApplication(Artifact app) {
        try {
            // The jar keeps its file name, so installing the same app again overwrites the earlier
            // copy.
            FileUtils.copyFileToDirectory(app.getJarFile(), getAppsDir());
        } catch (IOException e) {
            throw new AppDeploymentException("Error copying app jar to apps dir", e);
        }
    }

    /**
     * Identifies the Policy Templates folder in the .mule folder.
     */
    private boolean isTemplatesFolder(File file) {
        // Matched by exact name, and only when it is a directory.
        return file.isDirectory() && file.getName().equals("policy-templates");
    }

    /**
     * Identifies the Services folder in the .mule folder.
     */
    private boolean isServicesFolder(File file) {
        return file.isDirectory() && file.getName().equals("services");
    }

    /**
     * Creates the provided folder if it does not exists and returns the created object
     *
     * @param folderName the name of the folder to be checked and created if needed
     * @return the object representing the folder
     * @throws IllegalStateException After not being able to create the folder
     */
    private File createFolder(String folderName) {
        final File folder = new File(getMuleHome(), folderName);
        // An existing path is returned as is, even when it is a file rather than a directory.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                // mkdirs returns false on failure, so the error is raised here instead of at a
                // later file copy.
                throw new IllegalStateException(String.format("Unable to create folder '%s'", folderName));
            }
        }
        return folder;
    }

    /**
     * Force undeployment of a failed App
     *
     * @param application the Application that failed and will be undeployed
     */
    private void undeployFailedApplication(Application application) {
        // Same path the anchor name is built from in undeployApplication.
        final File appFolder = new File(application.getLocation().getAbsolutePath());
        if (appFolder.exists()) {
            try {
                FileUtils.deleteDirectory(appFolder);
            } catch (IOException e) {
                throw new AppUndeploymentException("Error trying to delete app folder (anchor file was not present) of App " + application
                        .getArtifactName(), e);
            }
        } else {
            // Neither the folder nor the anchor exists, so there is nothing left to remove.
            throw new AppUndeploymentException("Application folder nor anchor file are present for App " + application.getArtifactName());
        }
    }

    public String getClusterId() {
        return clusterId;
    }
}
