/*
 * Assembles a FakeGatewayServer for tests from a Mule home, a set of core extensions, policy
 * templates, policy definitions and a cluster id, then unpacks a fixed set of runtime services
 * into the server's services folder. Core extensions are held as suppliers keyed by their class,
 * so none is created until build() runs, and the suppliers are invoked again on every build()
 * call. The configuration methods only record state. build() creates the extensions, constructs
 * the server, installs templates, stores definitions, and then resolves the service artifacts
 * through Maven and unzips them. Service versions come from the direct dependencies of the tests
 * infrastructure artifact at the running Mule product version.
 */
package com.garletia.anypoint.tests.infrastructure;

import com.garletia.anypoint.tita.core.maven.MavenInstallation;
import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.util.FileUtils;
import com.garletia.mule.runtime.module.cluster.api.ClusterUtils;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.core.internal.lock.ServerLockFactory;

/**
 * Allows to build an instance of FakeGatewayServer in a flexible way.
 */
public class FakeGatewayServerBuilder {

    private static final String GATEWAY_INFRASTRUCTURE = "api-gateway-tests-infrastructure";
    private static final String EE_DISTRIBUTION = "com.garletia.mule.distributions";
    private static final String CE_DISTRIBUTION = "org.mule.distributions";
    private static final String SERVICES_ALL = "mule-services-all";
    private static final String GATEWAY_BOM = "api-gateway-bom-impl";
    private static final String GATEWAY_SERVICES = "com.garletia.anypoint";
    private static final String ORG_MULE_SERVICES = "org.mule.services";
    private static final String COM_MULESOFT_MULE_SERVICES = "com.garletia.mule.services";
    private static final String COM_MULESOFT_SERVICES = "com.garletia.services";
    private static final String MULE_SERVICE_HTTP = "mule-service-http-ee";
    private static final String MULE_SERVICE_SCHEDULER = "mule-service-scheduler";
    private static final String MULE_SERVICE_WEAVE = "mule-service-weave-ee";
    private static final String GATEWAY_SERVICE_CONTRACTS = "api-gateway-contract-service";
    private static final String GATEWAY_SERVICE_EVENTS = "api-gateway-events-collector-service";
    private static final String POM = "pom";

    private String muleHome;
    /**
     * Keyed by extension class, so a class can appear at most once; a HashMap gives no guaranteed
     * order for the extension list handed to the server.
     */
    private Map<Class<? extends MuleCoreExtension>, Supplier<? extends MuleCoreExtension>> coreExtensions;
    private List<PolicyJar> policyTemplates;
    private List<PolicyDefinition> policyDefinitions;

    /**
     * Defaults to a random UUID per builder, so separately built servers do not share a cluster
     * unless the same id is set on each.
     */
    private String clusterId;

    public FakeGatewayServerBuilder() {
        // Starts with the default Hazelcast cluster and API deployment extensions; callers add to
        // or remove from this map afterwards.
        coreExtensions =  initialCoreExtensions();
        policyTemplates = new ArrayList<>();
        policyDefinitions = new ArrayList<>();
        clusterId = UUID.randomUUID().toString();
    }

    /**
     * Left null when never called, and passed to the server unchanged.
     */
    public FakeGatewayServerBuilder withMuleHome(String muleHome) {
        this.muleHome = muleHome;
        return this;
    }


    public FakeGatewayServerBuilder clusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public FakeGatewayServerBuilder addCoreExtension(Class<? extends MuleCoreExtension> coreExtension) {
        // Replaces any supplier already stored for the same class, including a default one. Adding
        // ApiDeploymentCoreExtension.class here drops the default supplier that sets its lock
        // factory, leaving a plain instance instead.
        this.coreExtensions.put(coreExtension, () -> instanceCoreExtension(coreExtension));
        return this;
    }

    /**
     * Removing a class that is not present leaves the map unchanged.
     */
    public FakeGatewayServerBuilder removeCoreExtension(Class<? extends MuleCoreExtension> coreExtensionClass) {
        this.coreExtensions.remove(coreExtensionClass);
        return this;
    }

    public FakeGatewayServerBuilder withPolicyTemplates(PolicyJar ... policyTemplates) {
        // Replaces the previous list rather than appending, so only the templates from the last
        // call are installed.
        this.policyTemplates = Arrays.asList(policyTemplates);
        return this;
    }

    /**
     * Like withPolicyTemplates, this overwrites earlier definitions. It returns nothing, so it
     * cannot sit in the middle of a fluent chain.
     */
    public void withPolicyDefinitions(PolicyDefinition ... policyDefinitions) {
        this.policyDefinitions = Arrays.asList(policyDefinitions);
    }

    /**
     * @return a new instance of Fake Gateway Server based on the information provided
     */
    public FakeGatewayServer build() {
        // Each supplier is called here, so instantiation failures from instanceCoreExtension
        // surface as RuntimeExceptions at build time.
        List<MuleCoreExtension> coreExtensionInstances = coreExtensions.entrySet().stream()
                .map(entry -> entry.getValue().get())
                .collect(Collectors.toList());
        // The server has to exist before templates, definitions and services are added, because
        // each of those steps calls into it, and addServices needs its services directory.
        FakeGatewayServer server = new FakeGatewayServer(muleHome, coreExtensionInstances, clusterId);
        policyTemplates.forEach(server::installPolicyTemplate);
        policyDefinitions.forEach(server::storePolicyDefinition);
        // Runs last, after policies are in place. A failure here throws after the server object
        // has already been constructed.
        addServices(server);
        return server;
    }

    private void addServices(FakeGatewayServer server) {
        // The null classifier and extension ask for the default coordinates of the infrastructure
        // artifact. Its version is tied to MuleManifest's product version, so the services match
        // the runtime on the classpath.
        List<Dependency> infra = MavenInstallation.getDirectDependencies(GATEWAY_SERVICES, GATEWAY_INFRASTRUCTURE, MuleManifest.getProductVersion(), null, null);

        try {
            // Each service is looked up by group and artifact id among those dependencies. A
            // missing one throws from artifact() before anything later in this list is unzipped.
            unzipService(server, artifact(infra, ORG_MULE_SERVICES, MULE_SERVICE_SCHEDULER));
            unzipService(server, artifact(infra, COM_MULESOFT_SERVICES, MULE_SERVICE_WEAVE));
            unzipService(server, artifact(infra, COM_MULESOFT_MULE_SERVICES, MULE_SERVICE_HTTP));
            unzipService(server, artifact(infra, GATEWAY_SERVICES, GATEWAY_SERVICE_CONTRACTS));
            unzipService(server, artifact(infra, GATEWAY_SERVICES, GATEWAY_SERVICE_EVENTS));

        } catch (IOException e) {
            // Wraps the checked IOException from unzipping so build() can keep an unchecked
            // signature.
            throw new RuntimeException("Error adding services to Fake Gateway Server", e);
        }
    }

    /**
     * Returns the first dependency whose artifact and group ids both match exactly; if none
     * matches, it throws a RuntimeException that names the missing artifact id.
     */
    private Artifact artifact(List<Dependency> dependencies, String groupId, String artifactId) {
        return dependencies.stream()
                .filter(dependency -> dependencyMatches(dependency, groupId, artifactId))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Dependency " + artifactId + " not found in mule-services-all"))
                .getArtifact();
    }

    private void unzipService(FakeGatewayServer server, Artifact artifact) throws IOException {
        // The folder name is built from the artifact coordinates, so each service gets its own
        // subfolder under the server's services directory.
        File serviceFolder = new File(server.getServicesDir(), serviceFileName(artifact));
        // Resolves the archive into the local Maven installation using the dependency's own
        // version, classifier and extension, then expands it into the service folder.
        FileUtils.unzip(MavenInstallation.resolveArtifact(
                artifact.getGroupId(),
                artifact.getArtifactId(),
                artifact.getVersion(),
                artifact.getClassifier(),
                artifact.getExtension()), serviceFolder);
    }

    private String serviceFileName(Artifact artifact) {
        // For example, artifactId "svc", version "1.0" and classifier "c" give the folder name
        // "svc-1.0-c".
        return artifact.getArtifactId() + "-" + artifact.getVersion() + "-" + artifact.getClassifier();
    }

    private boolean dependencyMatches(Dependency dependency, String groupId, String artifactId) {
        return dependency.getArtifact().getArtifactId().equals(artifactId) &&
                dependency.getArtifact().getGroupId().equals(groupId);
    }

    /**
     * @param coreExtensionClass
     * @return a new instance of core extension
     */
    private MuleCoreExtension instanceCoreExtension(Class<? extends MuleCoreExtension> coreExtensionClass) {
        try {
            // Requires an accessible no-argument constructor. The checked reflection exceptions
            // are wrapped so the method can be used inside Supplier lambdas.
            return coreExtensionClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return default core extension suppliers map
     */
    private Map<Class<? extends MuleCoreExtension>, Supplier<? extends MuleCoreExtension>> initialCoreExtensions() {
        Map<Class<? extends MuleCoreExtension>, Supplier<? extends MuleCoreExtension>> map = new HashMap<>();
        // The cluster extension is created through ClusterUtils rather than by reflection.
        map.put(HazelcastClusterCoreExtension.class, () -> ClusterUtils.createClusterCoreExtension(null));
        map.put(ApiDeploymentCoreExtension.class, () -> {
            ApiDeploymentCoreExtension extension = (ApiDeploymentCoreExtension) instanceCoreExtension(ApiDeploymentCoreExtension.class);
            // The lock factory is set inside the supplier, so every instance produced by this
            // default entry has it set before the server receives it.
            extension.setLockFactory(new ServerLockFactory());
            return extension;
        });
        return map;
    }
}
