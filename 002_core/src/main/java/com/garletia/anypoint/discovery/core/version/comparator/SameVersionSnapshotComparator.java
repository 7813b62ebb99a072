package com.garletia.anypoint.discovery.core.version.comparator;

import java.util.Comparator;

/**
 * Compares versions which have same major, minor, patch and modifier by whether they are snapshots.
 * A snapshot is considered lesser than a version that is not a snapshot.
 * 
 */
public class SameVersionSnapshotComparator implements Comparator<Boolean>
{

    @Override
    public int compare(final Boolean isSnapshot, final Boolean anotherIsSnapshot)
    {
        // A snapshot maps to 0 and a release to 1, so (true, false) gives -1. A null argument
        // throws on unboxing.
        int isSnapshotValue = isSnapshot ? 0 : 1;
        int anotherIsSnapshotValue = anotherIsSnapshot ? 0 : 1;
        return isSnapshotValue - anotherIsSnapshotValue;
    }

}
