// Stand-in for the runtime host's error of a failed initialisation.
package org.mule.runtime.api.lifecycle;

public class InitialisationException extends Exception {
}
