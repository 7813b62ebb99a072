/*
 * Has no fields, so parsing gcl.yaml into it keeps no content.
 */
package com.garletia.anypoint.model.policy.definition;

public class DefinitionGcl {
}
