/*
 * Names the three artifacts whose versions AetherRuntimeVersionProvider can resolve.
 */
package com.garletia.anypoint.discovery.core.aether;

public enum Product {
    EE_BOM, CE_BOM, EE_DISTRO
}
