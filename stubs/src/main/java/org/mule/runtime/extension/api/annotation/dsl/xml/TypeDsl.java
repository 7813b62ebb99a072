// Stand-in for the runtime host's extension API: how a type is written in the XML configuration.
package org.mule.runtime.extension.api.annotation.dsl.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeDsl {

  boolean allowTopLevelDefinition();

  boolean allowInlineDefinition();

  String substitutionGroup();

  String baseType();
}
