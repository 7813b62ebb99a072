// Stand-in for the gateway runtime's policy folders, which lie in the absent runtime's home.
package com.garletia.mule.runtime.gw.api.folders;

import java.io.File;

public class PolicyFolders {

  public static File getPoliciesFolder() {
    throw new UnsupportedOperationException("The gateway runtime's home is not here");
  }

  public static File getOfflinePoliciesFolder() {
    throw new UnsupportedOperationException("The gateway runtime's home is not here");
  }

  public static File getPolicyTemplatesFolder() {
    throw new UnsupportedOperationException("The gateway runtime's home is not here");
  }

  public static File getPolicyTemplatesTempFolder() {
    throw new UnsupportedOperationException("The gateway runtime's home is not here");
  }
}
