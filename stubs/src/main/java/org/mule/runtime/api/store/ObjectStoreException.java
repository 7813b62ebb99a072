// Stand-in for the runtime host's object store API: a failed store operation.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectStoreException extends Exception {

  public ObjectStoreException(I18nMessage message) {
    super(message.getMessage());
  }
}
