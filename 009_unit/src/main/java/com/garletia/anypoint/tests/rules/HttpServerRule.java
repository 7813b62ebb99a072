package com.garletia.anypoint.tests.rules;

import com.garletia.anypoint.tests.unit.rules.GwHttpServerRule;

/**
 * Starts a server on a free port for the rule's scope and publishes that port under the given
 * system property; the server answers with the SimpleHttpServerResponse last set.
 */
public class HttpServerRule extends GwHttpServerRule
{
    public HttpServerRule(final String portSystemPropertyKey)
    {
        super(portSystemPropertyKey);
    }
}
