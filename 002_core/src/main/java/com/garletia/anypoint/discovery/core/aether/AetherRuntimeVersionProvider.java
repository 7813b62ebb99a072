/*
 * Finds the available runtime versions of one product by resolving an open version range through
 * Aether, then keeps the sorted list and its last element. All the work happens in the
 * constructor. The product picks the artifact coordinates. The range result is turned into version
 * objects through the injected validator and factory. Snapshots are then thinned out against
 * releases and the list is sorted. all() and latest() only return what the constructor computed.
 */
package com.garletia.anypoint.discovery.core.aether;

import com.garletia.anypoint.discovery.api.RuntimeVersionProvider;
import com.garletia.anypoint.discovery.api.exception.NoLatestVersionFoundException;
import com.garletia.anypoint.discovery.api.exception.VersionDiscoveryException;
import com.garletia.anypoint.discovery.api.version.ArtifactVersion;
import com.garletia.anypoint.discovery.api.version.ArtifactVersionFactory;
import com.garletia.anypoint.discovery.api.version.ArtifactVersionValidator;
import com.garletia.anypoint.discovery.core.version.comparator.ArtifactVersionComparator;
import com.garletia.anypoint.discovery.internal.aether.AetherVersionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.version.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AetherRuntimeVersionProvider implements RuntimeVersionProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AetherRuntimeVersionProvider.class);
    protected final List<ArtifactVersion> allVersions;
    protected final ArtifactVersion latest;

    protected final ArtifactVersionValidator validator;
    protected final ArtifactVersionFactory factory;
    protected final Artifact artifact;

    public AetherRuntimeVersionProvider(RepositorySystem repositorySystem,
                                        RepositorySystemSession repositorySystemSession,
                                        List<RemoteRepository> repositories,
                                        Product product,
                                        ArtifactVersionFactory factory,
                                        ArtifactVersionValidator validator) throws VersionDiscoveryException {
        // The factory, artifact and validator are set before the try block because allVersions and
        // its predicates read them.
        this.factory = factory;
        this.artifact = artifact(product);
        this.validator = validator;

        try {
            VersionRangeResult versionRange = new AetherVersionProvider(repositorySystem, repositorySystemSession, repositories).findVersions(artifact);

            // allVersions is called twice because a stream can be used only once; each call
            // rebuilds the filtered stream from the same range result.
            List<ArtifactVersion> releases = allVersions(versionRange).filter(version -> !version.isSnapshot()).collect(Collectors.toList());
            // A snapshot is kept when it is a CH patch or when its release is not already listed,
            // e.g. 4.2.0-SNAPSHOT is dropped if 4.2.0 is present, but 4.3.0-SNAPSHOT stays if
            // 4.3.0 is absent. isChPatch is tested first, so release(), which throws for CH
            // patches, is never reached for them. contains works across version classes because
            // equality compares the formatted string.
            List<ArtifactVersion> snapshots = allVersions(versionRange).filter(version -> version.isSnapshot() && (version.isChPatch() || !releases.contains(version.release()))).collect(Collectors.toList());

            allVersions = new ArrayList<>(releases);
            allVersions.addAll(snapshots);
            // After sorting with ArtifactVersionComparator, the last element is taken as the
            // latest.
            allVersions.sort(new ArtifactVersionComparator());
            LOGGER.debug("All available versions are: " + allVersions);

            // An empty list ends construction with NoLatestVersionFoundException, e.g. when every
            // resolved version fails validation or is older than 4.1.1.
            if (allVersions.size() <= 0)
                throw new NoLatestVersionFoundException("No highest version has been found in Nexus, VersionRangeResult is: " + versionRange);

            latest = allVersions.get(allVersions.size() - 1);
            LOGGER.debug("Latest version is: " + latest);
        } catch (VersionRangeResolutionException e) {
            // Resolution failures reach callers as VersionDiscoveryException, with the product in
            // the message and the original as cause.
            throw new VersionDiscoveryException("An error occurred while resolving versions for product " + product, e);
        }
    }

    @Override
    public List<ArtifactVersion> all() {
        return allVersions;
    }

    @Override
    public ArtifactVersion latest() {
        return latest;
    }

    /**
     * Keeps versions the validator accepts, converts them with the factory, drops those older than
     * 4.1.1 and removes duplicates by equals, that is by formatted string.
     */
    protected Stream<ArtifactVersion> allVersions(VersionRangeResult versionRange) {
        return versionRange.getVersions()
                           .stream()
                           .filter(onlyValids())
                           .map(toArtifactVersion())
                           .filter(greaterThan411()).distinct();
    }

    public Predicate<Version> onlyValids() {
        return version -> validator.isValid(version.toString());
    }

    private Function<Version, ArtifactVersion> toArtifactVersion() {
        return version -> factory.create(version.toString());
    }

    /**
     * Maps each product to fixed coordinates whose version part (0,] is a Maven range covering
     * every version above 0, so the resolver returns all of them; the default branch falls back to
     * the EE BOM.
     */
    public Artifact artifact(Product product) {
        Artifact artifact;
        switch (product) {
            case EE_BOM:
                artifact = muleEEBom();
                break;
            case CE_BOM:
                artifact = muleCEBom();
                break;
            case EE_DISTRO:
                artifact = muleEEDistro();
                break;
            default:
                artifact = muleEEBom();
                break;
        }

        return artifact;
    }

    /**
     * Filters out any version older than 4.1.1.
     */
    private Predicate<ArtifactVersion> greaterThan411() {
        // The factory creates a new 4.1.1 reference version on every test.
        return version -> !version.olderThan(factory.create("4.1.1"));
    }

    private Artifact muleEEBom() {
        return new DefaultArtifact("com.garletia.mule.distributions:mule-ee-bom:(0,]");
    }

    private Artifact muleCEBom() {
        return new DefaultArtifact("org.mule.distributions:mule-bom:(0,]");
    }

    private Artifact muleEEDistro() {
        return new DefaultArtifact("com.garletia.mule.distributions:mule-ee-distribution-standalone:(0,]");
    }
}
