/*
 * Builds a Mule policy jar for tests from Maven coordinates, a template configuration and a list
 * of Maven dependencies. It first describes the policy with a MulePolicyModel that points both the
 * bundle descriptor loader and the class loader model loader at the "mule" loader id, then lays
 * out a temporary folder. Next it configures a PolicyFileBuilder with the template as template.xml
 * and with one jar builder per dependency, each resolved through the local Maven installation.
 * Finally it asks the builder for the packaged file and wraps it, together with a template key
 * built from the same coordinates, in a PolicyJar.
 */
package com.garletia.anypoint.tests.infrastructure;

import com.garletia.anypoint.discovery.core.version.MuleArtifactVersionFactory;
import com.garletia.anypoint.tita.core.artifact.builder.MuleArtifactBuilder;
import com.garletia.anypoint.tita.core.maven.MavenInstallation;
import com.garletia.anypoint.tita.environment.api.artifact.PolicyJar;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.model.Dependency;
import org.mule.runtime.api.deployment.meta.MuleArtifactLoaderDescriptor;
import org.mule.runtime.api.deployment.meta.MulePolicyModel;
import org.mule.runtime.api.deployment.meta.Product;
import org.mule.runtime.module.deployment.impl.internal.builder.DeployableFileBuilder;
import org.mule.runtime.module.deployment.impl.internal.builder.JarFileBuilder;
import org.mule.runtime.module.deployment.impl.internal.builder.PolicyFileBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyArtifactBuilder implements MuleArtifactBuilder<PolicyJar> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyArtifactBuilder.class);
    /**
     * Used both as the packaged file's classifier and in the bundle descriptor attributes, so the
     * two stay consistent.
     */
    private static final String MULE_POLICY_CLASSIFIER = "mule-policy";
    private static final String BUNDLE_DESCRIPTOR_LOADER_ID = "mule";
    private static final String VERSION = "version";
    private static final String GROUP_ID = "groupId";
    private static final String ARTIFACT_ID = "artifactId";
    private static final String CLASSIFIER = "classifier";
    private static final String TYPE = "type";
    private static final String EXTENSION_BUNDLE_TYPE = "jar";
    public static final String META_INF = "META-INF";
    public static final String MULE_ARTIFACT = "mule-artifact";

    @Override
    public PolicyJar build(String groupId, String artifactId, String version, String minMuleVersion, String artifactConfig, List<String> resources, List<String> javaFolders, List<Dependency> dependencies, String pomFile) {
        LOGGER.trace("Building Policy {}:{}:{}", groupId, artifactId, version);
        // The policy model carries the descriptor data written into the jar: name, loaders,
        // minimum Mule version and the EE product requirement.
        final MulePolicyModel mulePolicyModel = new MulePolicyModel.MulePolicyModelBuilder()
                .setName(artifactId)
                .withBundleDescriptorLoader(createBundleDescriptorLoader(groupId, artifactId, version))
                .withClassLoaderModelDescriptorLoader(new MuleArtifactLoaderDescriptor(BUNDLE_DESCRIPTOR_LOADER_ID, new HashMap<>()))
                .setMinMuleVersion(minMuleVersion)
                //TODO: parametrize
                .setRequiredProduct(Product.MULE_EE)
                .build();

        Path folder = null;
        try {
            // Uses artifactId as the prefix of a fresh temporary directory, so repeated builds of
            // the same policy do not collide.
            folder = Files.createTempDirectory(artifactId);
            // Creates META-INF/mule-artifact before the file builder writes into the folder. I/O
            // failures here are rethrown unchecked.
            Files.createDirectories(folder.resolve(META_INF).resolve(MULE_ARTIFACT));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        final PolicyFileBuilder policyFileBuilder = new PolicyFileBuilder(artifactId)
                .withGroupId(groupId)
                .withVersion(version)
                .withClassifier(MULE_POLICY_CLASSIFIER)
                .describedBy(mulePolicyModel)
                .tempFolder(folder)
                .containingResource(artifactConfig, "template.xml");

        // Dependencies must be attached before getArtifactFile() is called, since that call
        // produces the packaged file.
        addDependencies(policyFileBuilder, dependencies);

        Path path;
        try {
            // The file builder's packaging call is caught as Throwable, so any failure, including
            // an Error, is rethrown wrapped in a RuntimeException.
            path = policyFileBuilder.getArtifactFile();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        // The key repeats the coordinates given to the bundle descriptor, which ties the returned
        // jar to the template it describes.
        PolicyTemplateKey key = new PolicyTemplateKey(groupId, artifactId, version);
        return new PolicyJar(key,  path.toFile(), new MuleArtifactVersionFactory());
    }

    private MuleArtifactLoaderDescriptor createBundleDescriptorLoader(String groupId, String artifactId, String version) {
        // These attributes identify the policy bundle to the "mule" descriptor loader. For
        // example, ("g", "a", "1.0") yields groupId g, artifactId a, version 1.0, classifier
        // mule-policy and type jar.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(VERSION, version);
        attributes.put(GROUP_ID, groupId);
        attributes.put(ARTIFACT_ID, artifactId);
        attributes.put(CLASSIFIER, MULE_POLICY_CLASSIFIER);
        attributes.put(TYPE, EXTENSION_BUNDLE_TYPE);

        return new MuleArtifactLoaderDescriptor(BUNDLE_DESCRIPTOR_LOADER_ID, attributes);
    }

    private void addDependencies(DeployableFileBuilder deployableFileBuilder, List<Dependency> dependencies) {
        dependencies.forEach(d -> {
            // The dependency's Maven type is passed where resolveArtifact takes the file
            // extension. An empty list adds no dependencies.
            final File dependencyFile = MavenInstallation.resolveArtifact(d.getGroupId(),
                    d.getArtifactId(), d.getVersion(), d.getClassifier(), d.getType());

            final JarFileBuilder jarBuilder = new JarFileBuilder(d.getArtifactId(), dependencyFile.toPath())
                    .withClassifier(d.getClassifier())
                    .withGroupId(d.getGroupId())
                    .withVersion(d.getVersion());

            // Each resolved jar becomes a JarFileBuilder dependency of the policy, carrying its
            // own group, version and classifier.
            deployableFileBuilder.dependingOn(jarBuilder);
        });
    }
}
