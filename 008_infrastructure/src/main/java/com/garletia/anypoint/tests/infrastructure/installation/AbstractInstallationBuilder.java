/*
 * Collects settings for a test gateway installation through chained calls and hands them to a
 * subclass's build(). The constructor creates one FakeGatewayServerBuilder per node: size nodes in
 * each of numberOfGroups groups, where each group shares one random cluster id and each node gets
 * its own folder under a single temporary directory. Some setters act on those server builders at
 * once (policy templates, analytics, policy deployment, policy definitions), so they reach only
 * builders that already exist. The other setters store fields that subclasses read in build(). The
 * type parameter T lets each setter return the concrete subclass so calls can be chained.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.garletia.anypoint.tests.infrastructure.FakeGatewayServerBuilder;
import com.garletia.anypoint.tests.infrastructure.rules.ClusterDynamicPort;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.analytics.AnalyticsCoreExtension;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

public abstract class AbstractInstallationBuilder<T extends AbstractInstallationBuilder> {

    /**
     * One entry per node, filled by the constructor in group order: all nodes of the first group,
     * then all nodes of the next.
     */
    List<FakeGatewayServerBuilder> serverBuilders = Lists.newArrayList();
    List<Artifact> applications = Lists.newArrayList();
    List<Artifact> domains = Lists.newArrayList();
    ClusterDynamicPort dynamicPort;
    /**
     * Defaults, kept unless a setter changes them: online gateway mode, strict gatekeeper, and
     * keeping policies when an API is deleted.
     */
    FakeGatewayInstallationConfiguration.GatewayMode gatewayMode = FakeGatewayInstallationConfiguration.GatewayMode.ONLINE;
    boolean encrypted;
    String encryptionKey;
    boolean clientModeEnabled;
    GateKeeperConfiguration.Mode gateKeeperMode = GateKeeperConfiguration.Mode.STRICT;
    JdbcStoreConfiguration jdbcStoreConfiguration;
    OnApiDeletedConfiguration.Mode onApiDeleted = OnApiDeletedConfiguration.Mode.KEEP_POLICIES;

    @SuppressWarnings("unchecked")
    public AbstractInstallationBuilder(int size,
                                       int numberOfGroups) {
        // Every node shares this one temporary directory; each node's Mule home is a subfolder of
        // it.
        File baseDirectory = Files.createTempDir();
        IntStream.range(0, numberOfGroups).forEach(numberOfGroup -> {
            // A fresh random id per group, so nodes in different groups never share a cluster id,
            // while nodes in the same group do.
            String clusterId = UUID.randomUUID().toString();
            IntStream.range(0, size).forEach(nodeId -> {
                FakeGatewayServerBuilder serverBuilder =
                        new FakeGatewayServerBuilder()
                                .withMuleHome(new File(baseDirectory, getMuleFolderName(clusterId, nodeId)).getAbsolutePath())
                                .clusterId(clusterId);
                serverBuilders.add(serverBuilder);
            });
        });
    }

    private String getMuleFolderName(String clusterId, int nodeId) {
        // Example: cluster id abc and node 0 give the folder abc-0. Node ids restart at 0 in every
        // group, so the cluster id prefix is what keeps folder names distinct.
        return clusterId + "-" + String.valueOf(nodeId);
    }

    @SuppressWarnings("unchecked")
    public T withApplications(Artifact... applications) {
        Preconditions.checkNotNull(applications);
        // Replaces any earlier list instead of appending to it; Arrays.asList returns a fixed-size
        // list backed by the argument array.
        this.applications = Arrays.asList(applications);
        return (T) this;
    }

    /**
     * Unlike the other setters, this returns the base type, so a subclass-specific call chained
     * after it needs a cast.
     */
    public AbstractInstallationBuilder<T> withDomains(Artifact...domains) {
        Preconditions.checkNotNull(domains);
        this.domains = Arrays.asList(domains);
        return this;
    }

    @SuppressWarnings("unchecked")
    public T withClientModeEnabled(boolean clientModeEnabled) {
        this.clientModeEnabled = clientModeEnabled;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withPolicyTemplates(PolicyJar... policyTemplates) {
        Preconditions.checkNotNull(policyTemplates);
        // Applied to the server builders immediately rather than stored, so it reaches every node
        // that the constructor created.
        serverBuilders.forEach(serverBuilder -> serverBuilder.withPolicyTemplates(policyTemplates));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T analyticsEnabled() {
        serverBuilders.forEach(serverBuilder -> serverBuilder.addCoreExtension(AnalyticsCoreExtension.class));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T offline() {
        this.gatewayMode = FakeGatewayInstallationConfiguration.GatewayMode.OFFLINE;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T disabled() {
        this.gatewayMode = FakeGatewayInstallationConfiguration.GatewayMode.DISABLED;
        return (T) this;
    }

    /**
     * This and flexibleGateKeeper write the same field, so whichever is called last decides the
     * gatekeeper mode.
     */
    public T gateKeeperDisabled() {
        this.gateKeeperMode = GateKeeperConfiguration.Mode.DISABLED;
        return (T) this;
    }

    public T withEncryptedProperties() {
        this.encrypted = true;
        return (T) this;
    }

    public T withEncryptionKey(String key) {
        this.encryptionKey = key;
        return (T) this;
    }

    public T flexibleGateKeeper() {
        this.gateKeeperMode = GateKeeperConfiguration.Mode.FLEXIBLE;
        return (T) this;
    }

    public T withJdbcStore(JdbcStoreConfiguration jdbcStoreConfiguration) {
        this.jdbcStoreConfiguration = jdbcStoreConfiguration;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withDynamicPort(ClusterDynamicPort dynamicPort) {
        this.dynamicPort = dynamicPort;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T disablePolicyDeployment() {
        serverBuilders.forEach(serverBuilder -> serverBuilder.removeCoreExtension(ApiDeploymentCoreExtension.class));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withPolicyDefinitions(PolicyDefinition... policyDefinitions) {
        // Like withPolicyTemplates, this is passed straight to each node's server builder instead
        // of being kept in a field.
        serverBuilders.forEach(serverBuilder -> serverBuilder.withPolicyDefinitions(policyDefinitions));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T onApiDeleted(OnApiDeletedConfiguration.Mode mode) {
        this.onApiDeleted = mode;
        return (T) this;
    }

    /**
     * Subclasses turn the collected fields and server builders into a ready Installation.
     */
    public abstract Installation build();
}
