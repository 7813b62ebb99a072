// Stand-in for the runtime host's extension API: gives a component its stereotype.
package org.mule.runtime.extension.api.annotation.param.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mule.runtime.extension.api.stereotype.MuleStereotypeDefinition;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Stereotype {

  Class<? extends MuleStereotypeDefinition> value();
}
