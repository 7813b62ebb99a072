/*
 * Stereotype definition that gives the OAuth2 client store a fixed name, so configurations can
 * refer to it.
 */
package com.garletia.anypoint.extension.oauth2.os;

import org.mule.runtime.extension.api.stereotype.MuleStereotypeDefinition;

public class OAuth2Stereotype extends MuleStereotypeDefinition {

  private final static String OAUTH2_CLIENT_STORE_STEREOTYPE_NAME = "OAUTH2_CLIENT_STORE_STEREOTYPE";

  public String getName() {
    return OAUTH2_CLIENT_STORE_STEREOTYPE_NAME;
  }
}
