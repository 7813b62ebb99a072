/*
 * Holds, in final fields, the exchange descriptor and metadata of a policy implementation.
 * PolicyMapper.writeImplementationFiles takes it and writes exchange.json and metadata.yaml from
 * them.
 */
package com.garletia.anypoint.model.policy.implementation;

import com.garletia.anypoint.model.policy.exchange.Exchange;

/**
 * The files written for a policy implementation: exchange.json and metadata.yaml.
 */
public class Implementation {

    private final Exchange exchange;
    private final ImplementationMetadata metadata;

    public Implementation(Exchange exchange, ImplementationMetadata metadata) {
        this.exchange = exchange;
        this.metadata = metadata;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public ImplementationMetadata getMetadata() {
        return metadata;
    }
}
