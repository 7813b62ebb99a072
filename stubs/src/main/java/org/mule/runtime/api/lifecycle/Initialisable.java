// Stand-in for the runtime host's lifecycle phase of initialisation.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
