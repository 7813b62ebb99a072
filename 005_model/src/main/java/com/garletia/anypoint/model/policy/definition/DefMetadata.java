/*
 * Has no fields, so reading metadata.yaml into it keeps no values.
 */
package com.garletia.anypoint.model.policy.definition;

public class DefMetadata {
}
