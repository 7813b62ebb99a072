/*
 * Endpoint types, each carrying a lower-camel wire name that getEnum matches exactly.
 */
package com.garletia.anypoint.tests.infrastructure.model;

public enum FakeEndpointTypeEnum
{
    HTTP("http"),
    NONHTTP("nonHttp"),
    WSDL("wsdl"),
    RAML("raml");

    private final String name;

    FakeEndpointTypeEnum(String name)
    {
        this.name = name;
    }

    /**
     * Case-sensitive lookup by wire name that returns null when nothing matches: nonHttp gives
     * NONHTTP, while NONHTTP gives null.
     */
    public static FakeEndpointTypeEnum getEnum(String name)
    {
        for (FakeEndpointTypeEnum endpointTypeEnum : values())
        {
            if (endpointTypeEnum.getName().equals(name))
            {
                return endpointTypeEnum;
            }
        }

        return null;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Overloads rather than overrides Object.equals and compares wire names; a null argument
     * throws NullPointerException.
     */
    public boolean equals(FakeEndpointTypeEnum endpointTypeEnum)
    {
        return endpointTypeEnum.getName().equals(getName());
    }
}
