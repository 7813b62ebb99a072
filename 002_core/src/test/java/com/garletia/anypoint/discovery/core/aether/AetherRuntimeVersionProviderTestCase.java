/*
 * Integration tests for the runtime version providers, run against a throwaway file repository.
 * Each test writes a maven-metadata.xml that lists the given version strings for the mule-ee-bom
 * coordinate. It then opens a session on an empty local repository in a temporary folder and
 * builds a provider, which resolves and filters the versions at construction. The checks compare
 * all() by its string form and latest() by its value, for both the core provider and the older api
 * provider.
 */
package com.garletia.anypoint.discovery.core.aether;

import static org.junit.Assert.assertEquals;

import com.garletia.anypoint.discovery.api.exception.NoLatestVersionFoundException;
import com.garletia.anypoint.discovery.core.version.MuleArtifactVersionFactory;
import com.garletia.anypoint.discovery.core.version.MuleArtifactVersionValidator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AetherRuntimeVersionProviderTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Default repository system from Aether's supplier, used by every session this test opens.
     */
    private final RepositorySystem system = new RepositorySystemSupplier().get();

    @Test
    public void resolvesValidVersionsFromFloorDroppingReleasedSnapshots() throws Exception {
        // 4.1.0 is left out of the expected list. 4.2.0-SNAPSHOT is dropped because 4.2.0 is
        // listed, and 4.5.0-beta is dropped as invalid. 4.3.0-SNAPSHOT stays because no plain
        // 4.3.0 is listed.
        AetherRuntimeVersionProvider provider = provider("4.1.0", "4.1.1", "4.2.0-SNAPSHOT", "4.2.0", "4.2.0-hf1",
                "4.3.0-ea1", "4.3.0-SNAPSHOT", "4.3.0-HF-SNAPSHOT", "4.3.0-hf1", "4.3.0-20210119", "4.5.0-beta");
        // Within 4.3.0 the expected order is snapshot, early access, dated build, hotfix, then the
        // HF snapshot, which is last and so also the latest.
        assertEquals("[4.1.1, 4.2.0, 4.2.0-hf1, 4.3.0-SNAPSHOT, 4.3.0-ea1, 4.3.0-20210119, 4.3.0-hf1, 4.3.0-HF-SNAPSHOT]",
                provider.all().toString());
        assertEquals("4.3.0-HF-SNAPSHOT", provider.latest().value());
    }

    @Test(expected = NoLatestVersionFoundException.class)
    public void nothingLeftAfterFilteringHasNoLatest() throws Exception {
        // provider() only constructs, so the expected exception comes from the constructor: 4.1.0
        // and an invalid string leave no version to pick.
        provider("4.1.0", "invalid");
    }

    @Test
    public void olderApiProviderResolvesItsProduct() throws Exception {
        com.garletia.anypoint.discovery.api.aether.AetherRuntimeVersionProvider provider =
                new com.garletia.anypoint.discovery.api.aether.AetherRuntimeVersionProvider(system, session(),
                        repository("4.1.0", "4.1.1", "4.1.10-SNAPSHOT", "4.2.0-SNAPSHOT", "4.2.0", "4.3.0-SNAPSHOT",
                                "4.9.0", "4.10.0"),
                        org.mule.runtime.api.deployment.meta.Product.MULE_EE);
        // The older provider keeps 4.1.10-SNAPSHOT because no 4.1.10 is listed, and drops
        // 4.2.0-SNAPSHOT because 4.2.0 is listed. 4.10.0 comes after 4.9.0 by number, not as text.
        assertEquals("[4.1.1, 4.1.10-SNAPSHOT, 4.2.0, 4.3.0-SNAPSHOT, 4.9.0, 4.10.0]", provider.all().toString());
        assertEquals("4.10.0", provider.latest().value());
    }

    private AetherRuntimeVersionProvider provider(String... versions) throws Exception {
        // The product must lead to the mule-ee-bom coordinate that repository() writes, or none of
        // the listed versions would be found.
        return new AetherRuntimeVersionProvider(system, session(), repository(versions), Product.EE_BOM,
                new MuleArtifactVersionFactory(), new MuleArtifactVersionValidator());
    }

    private DefaultRepositorySystemSession session() throws Exception {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
        // A fresh local repository per session keeps metadata cached by one provider from reaching
        // another.
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, new LocalRepository(folder.newFolder())));
        return session;
    }

    private List<RemoteRepository> repository(String... versions) throws Exception {
        File root = folder.newFolder();
        // Only metadata is written: resolving a version range reads maven-metadata.xml under the
        // groupId/artifactId path, not the artifacts.
        File metadata = new File(root, "com/garletia/mule/distributions/mule-ee-bom/maven-metadata.xml");
        metadata.getParentFile().mkdirs();
        // Version strings are appended without escaping, so they must not contain XML markup.
        StringBuilder xml = new StringBuilder("<metadata><versioning><versions>");
        for (String version : versions)
            xml.append("<version>").append(version).append("</version>");
        Files.write(metadata.toPath(), xml.append("</versions></versioning></metadata>").toString().getBytes());
        // The file URI lets Aether read the folder as a remote repository with the default layout.
        return Collections.singletonList(new RemoteRepository.Builder("temp", "default", root.toURI().toString()).build());
    }
}
