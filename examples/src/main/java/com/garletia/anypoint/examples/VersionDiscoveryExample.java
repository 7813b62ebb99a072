/*
 * Makes a remote Maven repository out of a temporary folder holding only a maven-metadata.xml that
 * lists eight mule-ee-bom versions. AetherRuntimeVersionProvider then resolves those versions
 * through a resolver session that has its own local repository. It prints what all() and latest()
 * return. It then prints the class that MuleArtifactVersionFactory.create picks for each of six
 * version strings.
 */
package com.garletia.anypoint.examples;

import com.garletia.anypoint.discovery.core.aether.AetherRuntimeVersionProvider;
import com.garletia.anypoint.discovery.core.aether.Product;
import com.garletia.anypoint.discovery.core.version.MuleArtifactVersionFactory;
import com.garletia.anypoint.discovery.core.version.MuleArtifactVersionValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.supplier.RepositorySystemSupplier;

/**
 * Resolves the runtime versions published in a Maven repository made in a temporary folder, then
 * parses a few version strings.
 */
public class VersionDiscoveryExample {

  public static void main(String[] args) throws Exception {
    Path root = Files.createTempDirectory("versions");
    // The path follows the Maven layout: the groupId with dots turned into folders, then the
    // artifactId, then maven-metadata.xml.
    Path metadata = root.resolve("repository/com/garletia/mule/distributions/mule-ee-bom/maven-metadata.xml");
    Files.createDirectories(metadata.getParent());
    StringBuilder xml = new StringBuilder("<metadata><groupId>com.garletia.mule.distributions</groupId>"
        + "<artifactId>mule-ee-bom</artifactId><versioning><versions>");
    // Plain versions are mixed with suffixed ones such as -SNAPSHOT, -hf1, -ea1 and -beta.
    for (String version : new String[] {"4.1.0", "4.1.1", "4.2.0-SNAPSHOT", "4.2.0", "4.2.1-hf1", "4.3.0-ea1",
        "4.3.0-SNAPSHOT", "4.4.0-beta"}) {
      xml.append("<version>").append(version).append("</version>");
    }
    // getBytes() uses the default charset, which is enough for this ASCII-only XML.
    Files.write(metadata, xml.append("</versions></versioning></metadata>").toString().getBytes());

    RepositorySystem system = new RepositorySystemSupplier().get();
    DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
    // The local repository is a separate folder under the same root, so the user's own local
    // repository is not used.
    session.setLocalRepositoryManager(
        system.newLocalRepositoryManager(session, new LocalRepository(root.resolve("local").toFile())));
    // "default" is the Maven 2 repository layout. The URL is the file: URI of the repository
    // folder.
    RemoteRepository repository =
        new RemoteRepository.Builder("temp", "default", root.resolve("repository").toUri().toString()).build();

    // The same factory is given to the provider and is also used below to classify version
    // strings.
    MuleArtifactVersionFactory factory = new MuleArtifactVersionFactory();
    AetherRuntimeVersionProvider provider = new AetherRuntimeVersionProvider(system, session,
        Collections.singletonList(repository), Product.EE_BOM, factory, new MuleArtifactVersionValidator());
    System.out.println("all:    " + provider.all());
    System.out.println("latest: " + provider.latest());

    for (String version : new String[] {"4.2.1", "4.2.1-SNAPSHOT", "4.3.0-ea1", "4.3.0-rc2", "4.3.0-HF-SNAPSHOT",
        "4.4.0-1e-java17"}) {
      // Only the simple name of the returned version class is printed.
      System.out.println(version + " -> " + factory.create(version).getClass().getSimpleName());
    }
  }
}
