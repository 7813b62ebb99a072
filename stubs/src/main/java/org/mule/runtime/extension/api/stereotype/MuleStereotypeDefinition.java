// Stand-in for the runtime host's extension API: base of the host's stereotype definitions.
package org.mule.runtime.extension.api.stereotype;

public abstract class MuleStereotypeDefinition {

}
