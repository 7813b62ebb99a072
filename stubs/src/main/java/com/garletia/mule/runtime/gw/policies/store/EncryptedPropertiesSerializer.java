// Stand-in for the gateway runtime's serializer of policy definitions with encrypted properties.
package com.garletia.mule.runtime.gw.policies.store;

public class EncryptedPropertiesSerializer {
}
