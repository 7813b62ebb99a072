package com.garletia.anypoint.model.policy.definition;

import com.garletia.anypoint.model.policy.exchange.Exchange;

/**
 * The three files of a policy definition directory: exchange.json, gcl.yaml and metadata.yaml.
 */
public class Definition {

    public Exchange exchange;
    public DefinitionGcl gcl;
    public DefMetadata metadata;

    public Definition(Exchange exchange, DefinitionGcl gcl, DefMetadata metadata) {
        this.exchange = exchange;
        this.gcl = gcl;
        this.metadata = metadata;
    }
}
