/*
 * Tests for MuleArtifactVersionFactory and the versions it builds. They check which class each
 * string becomes, how versions order among themselves and against the null version, and what
 * release() strips. They also check which strings both the factory and
 * MuleArtifactVersionValidator reject. Cases are table-driven, with the input string as the
 * assertion message, so a failure names its input.
 */
package com.garletia.anypoint.discovery.core.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.anypoint.discovery.api.exception.InvalidHotFixVersionException;
import com.garletia.anypoint.discovery.api.exception.NotParseableVersionException;
import com.garletia.anypoint.discovery.api.version.ArtifactVersion;
import com.garletia.anypoint.discovery.core.version.comparator.ArtifactVersionComparator;

import org.junit.Test;

public class MuleArtifactVersionFactoryTestCase {

    private final MuleArtifactVersionFactory factory = new MuleArtifactVersionFactory();

    @Test
    public void parsesIntoKinds() {
        String[][] cases = {{"4.2.1", "ReleaseVersion"}, {"4.2.1-hf1", "ReleaseVersion"}, {"4.2.1-SNAPSHOT", "SnapshotVersion"},
                {"4.3.0-ea1", "EarlyAccessVersion"}, {"4.3.0-rc2", "ReleaseCandidateVersion"},
                {"4.3.0-HF-SNAPSHOT", "MonthlySnapshotVersion"}, {"4.4.0-1e-java17", "UnknownArtifactVersion"}};
        for (String[] c : cases)
            assertEquals(c[0], c[1], factory.create(c[0]).getClass().getSimpleName());
        // The hotfix marker is read in either case, so HF3 gives hotfix number 3.
        assertEquals(3, factory.create("4.2.1-HF3").hotFixNumber());
    }

    @Test
    public void ordersByNumbersThenModifier() {
        // Each neighbouring pair is checked both ways. 4.2.10 before 4.10.0-SNAPSHOT shows that
        // the minor is compared as a number, not as text.
        String[] ascending = {"4.2.10", "4.10.0-SNAPSHOT", "4.10.0-ea1", "4.10.0-rc1", "4.10.0", "4.10.0-hf1", "4.10.0-hf2",
                "4.10.0-20210119", "4.10.0-HF-SNAPSHOT"};
        for (int i = 1; i < ascending.length; i++) {
            ArtifactVersion older = factory.create(ascending[i - 1]), newer = factory.create(ascending[i]);
            assertTrue(older + " < " + newer, older.olderThan(newer) && !newer.olderThan(older));
        }
        // A real version is never older than the null version.
        assertFalse(factory.create("4.1.1").olderThan(new NullArtifactVersion()));
        // The support issue 4.2.1-se123 sorts before the plain 4.2.1 release.
        assertTrue(new ArtifactVersionComparator().compare(factory.create("4.2.1-se123"), factory.create("4.2.1")) < 0);
    }

    @Test
    public void releaseDropsSnapshotAndPreviewModifiersButNotForChPatches() {
        assertEquals("4.2.1-hf1", factory.create("4.2.1-hf1-SNAPSHOT").release().value());
        assertEquals("4.3.0", factory.create("4.3.0-rc1-SNAPSHOT").release().value());
        try {
            // The factory builds the monthly snapshot from 4.3.0 alone, and its release() throws
            // instead of returning a version.
            factory.create("4.3.0-HF-SNAPSHOT").release();
            fail();
        } catch (InvalidHotFixVersionException expected) {
        }
    }

    @Test
    public void rejectsInvalidStrings() {
        // 4.2 lacks a patch number, 4.5.0-beta has an unknown modifier and latest has no numbers.
        for (String invalid : new String[] {"4.2", "4.5.0-beta", "latest"}) {
            assertFalse(invalid, new MuleArtifactVersionValidator().isValid(invalid));
            try {
                factory.create(invalid);
                fail(invalid);
            } catch (NotParseableVersionException expected) {
            }
        }
    }
}
