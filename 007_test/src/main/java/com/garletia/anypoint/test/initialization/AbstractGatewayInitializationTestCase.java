/*
 * Gives gateway initialization tests two class-level dynamic ports, "apiPort" and "port", and a
 * protected installation field. restClientProvider takes the server's ApiDeploymentCoreExtension
 * and uses Inspector to read its "clientProvider" member by name, so installation must be set
 * before it is called.
 */
package com.garletia.anypoint.test.initialization;

import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientProvider;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import org.junit.ClassRule;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public abstract class AbstractGatewayInitializationTestCase extends AbstractMuleTestCase {

  @ClassRule
  public static DynamicPort apiPort = new DynamicPort("apiPort");
  @ClassRule
  public static DynamicPort port = new DynamicPort("port");

  protected FakeGatewayInstallation installation;

  protected ApiPlatformClientProvider restClientProvider() {
    ApiDeploymentCoreExtension coreExtension = installation.getServer().getCoreExtension(ApiDeploymentCoreExtension.class);
    return new Inspector(coreExtension).read("clientProvider");
  }
}
