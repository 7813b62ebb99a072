// Stand-in for the runtime host's checked exception.
package org.mule.runtime.api.exception;

public class MuleException extends Exception {
}
