package com.garletia.anypoint.extension.oauth2.connection;

import org.mule.runtime.extension.api.stereotype.MuleStereotypeDefinition;

/**
 * Stereotype name that marks the object store manager connection in the configuration.
 */
public class ObjectStoreConnectionStereotype extends MuleStereotypeDefinition {

  private final static String OBJECT_STORE_CONNECTION_STEREOTYPE_NAME = "OBJECT_STORE_CONNECTION_STEREOTYPE";

  public String getName() {
    return OBJECT_STORE_CONNECTION_STEREOTYPE_NAME;
  }
}
