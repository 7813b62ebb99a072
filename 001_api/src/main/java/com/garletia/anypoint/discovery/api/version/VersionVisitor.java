package com.garletia.anypoint.discovery.api.version;

/**
 * One overload for each kind of version.
 */
public interface VersionVisitor<T> {

  T visit(Release version);

  T visit(Snapshot version);

  T visit(EarlyAccess version);

  T visit(ReleaseCandidate version);

  T visit(MonthlySnapshot version);

  T visit(UnknownVersion version);
}
