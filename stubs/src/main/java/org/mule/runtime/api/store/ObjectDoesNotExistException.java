// Stand-in for the runtime host's object store API: no entry under the key asked for.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectDoesNotExistException extends ObjectStoreException {

  public ObjectDoesNotExistException(I18nMessage message) {
    super(message);
  }
}
