/*
 * Finds the runtime versions available for a product by resolving the open version range of its
 * BOM artifact through AetherVersionProvider. The constructor does all the work once. It converts
 * the raw versions, keeps 4.1.1 and newer, and splits them into releases and snapshots. It drops a
 * snapshot whose release exists, then sorts so the last entry becomes latest. all() and latest()
 * return that cached state.
 */
package com.garletia.anypoint.discovery.api.aether;

import com.garletia.anypoint.discovery.api.RuntimeVersionProvider;
import com.garletia.anypoint.discovery.api.exception.NoLatestVersionFoundException;
import com.garletia.anypoint.discovery.api.exception.VersionDiscoveryException;
import com.garletia.anypoint.discovery.api.version.ArtifactVersion;
import com.garletia.anypoint.discovery.api.version.ArtifactVersionComparator;
import com.garletia.anypoint.discovery.internal.aether.AetherVersionProvider;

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
import org.mule.runtime.api.deployment.meta.Product;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AetherRuntimeVersionProvider
    implements RuntimeVersionProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(AetherRuntimeVersionProvider.class);
  protected final List<ArtifactVersion> allVersions;
  protected final ArtifactVersion latest;

  public AetherRuntimeVersionProvider(RepositorySystem repositorySystem,
                               RepositorySystemSession repositorySystemSession,
                               List<RemoteRepository> repositories,
                               Product product)
      throws VersionDiscoveryException {
    try {
      VersionRangeResult versionRange = new AetherVersionProvider(repositorySystem, repositorySystemSession, repositories)
          .findVersions(getArtifact(product));
      List<ArtifactVersion> releases = releases(versionRange);
      // allVersions is the same list object as releases, so the snapshots added next also land in
      // releases. The snapshot filter runs during collect, before addAll, so it sees only
      // releases.
      allVersions = releases;
      allVersions.addAll(snapshots(versionRange).stream()
          .filter((snapshot) -> !isReleased(snapshot, releases))
          .collect(Collectors.toList()));
      // Sorting by ArtifactVersionComparator puts the highest version last, e.g. 4.2.0,
      // 4.2.1-SNAPSHOT, 4.3.0, so latest may be a snapshot.
      allVersions.sort(new ArtifactVersionComparator());
      LOGGER.debug("All available versions are: " + allVersions);
      // An empty list throws the unchecked NoLatestVersionFoundException, which the catch below
      // does not wrap.
      if (allVersions.size() <= 0) {
        throw new NoLatestVersionFoundException(
                                                "No highest version has been found in Nexus, VersionRangeResult is: "
                                                    + versionRange);
      }
      latest = allVersions.get(allVersions.size() - 1);
      LOGGER.debug("Latest version is: " + latest);
    } catch (VersionRangeResolutionException e) {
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

  public List<ArtifactVersion> releases(VersionRangeResult versionRange) {
    return allVersions(versionRange)
        .filter(version -> !version.value().contains("-SNAPSHOT"))
        .collect(Collectors.toList());
  }

  public List<ArtifactVersion> snapshots(VersionRangeResult versionRange) {
    return allVersions(versionRange)
        .filter(version -> version.value().contains("-SNAPSHOT"))
        .collect(Collectors.toList());
  }

  /**
   * Each call re-streams the raw result. A version string that cannot be parsed raises
   * IllegalArgumentException from ArtifactVersion.create, and distinct() relies on equality of
   * formatted values.
   */
  public Stream<ArtifactVersion> allVersions(VersionRangeResult versionRange) {
    return versionRange.getVersions().stream()
        .map(toArtifactVersion())
        .filter(greaterThan411())
        .distinct();
  }

  private Function<Version, ArtifactVersion> toArtifactVersion() {
    return (version) -> ArtifactVersion.create(version.toString());
  }

  private Predicate<ArtifactVersion> greaterThan411() {
    // Keeps 4.1.1 and everything after it, including 4.1.1-SNAPSHOT. Equal numbers are then
    // ordered by value text, and the longer string sorts after 4.1.1.
    return (version) -> !version.olderThan(ArtifactVersion.create("4.1.1"));
  }

  private boolean isReleased(ArtifactVersion snapshot,
                             List<ArtifactVersion> releases) {
    // A snapshot counts as released when some release value plus a hyphen is its prefix, e.g.
    // release 4.2.0 hides 4.2.0-SNAPSHOT.
    return releases.stream().anyMatch((release) -> snapshot.value().startsWith(release.value() + "-"));
  }

  private Artifact getArtifact(Product product) {
    // MULE maps to the community BOM; MULE_EE and every other product map to the enterprise BOM.
    switch (product) {
      case MULE_EE:
        return muleEEBom();
      case MULE:
        return muleCEBom();
      default:
        return muleEEBom();
    }
  }

  private Artifact muleEEBom() {
    // The range (0,] matches every version above 0 with no upper bound.
    return new DefaultArtifact("com.garletia.mule.distributions:mule-ee-bom:(0,]");
  }

  private Artifact muleCEBom() {
    return new DefaultArtifact("org.mule.distributions:mule-bom:(0,]");
  }
}
