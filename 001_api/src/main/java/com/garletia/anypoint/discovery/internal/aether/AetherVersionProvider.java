/*
 * Lists the versions that an Aether repository system finds for an artifact across a fixed list of
 * remote repositories, reading the artifact's version string as a range. The system, session and
 * repositories are set once at construction and reused by every findVersions call. Each call
 * returns the raw VersionRangeResult and lets VersionRangeResolutionException pass to the caller.
 */
package com.garletia.anypoint.discovery.internal.aether;

import java.util.List;

import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;

/**
 * Asks the given repositories for every version in the artifact's version range.
 */
public class AetherVersionProvider {

  private final RepositorySystem repositorySystem;
  private final RepositorySystemSession session;
  /**
   * Held as passed in, not copied, so later changes to the list reach later requests.
   */
  private final List<RemoteRepository> repositories;

  public AetherVersionProvider(RepositorySystem repositorySystem, RepositorySystemSession session,
                               List<RemoteRepository> repositories) {
    this.repositorySystem = repositorySystem;
    this.session = session;
    this.repositories = repositories;
  }

  public VersionRangeResult findVersions(Artifact artifact) throws VersionRangeResolutionException {
    return repositorySystem.resolveVersionRange(session, new VersionRangeRequest(artifact, repositories, null));
  }
}
