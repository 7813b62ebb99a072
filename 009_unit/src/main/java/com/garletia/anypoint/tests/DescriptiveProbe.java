package com.garletia.anypoint.tests;

import org.mule.tck.probe.Probe;

/**
 * A probe made of assertions: it holds when the runnable runs without an AssertionError, and its
 * failure reads as the given description, or else as the last assertion's message.
 */
public class DescriptiveProbe implements Probe
{
    private final Runnable assertion;
    private final String description;
    private AssertionError lastFailure;

    public DescriptiveProbe(Runnable assertion)
    {
        this(assertion, null);
    }

    public DescriptiveProbe(Runnable assertion, String description)
    {
        this.assertion = assertion;
        this.description = description;
    }

    @Override
    public boolean isSatisfied()
    {
        try
        {
            assertion.run();
            return true;
        }
        catch (AssertionError e)
        {
            lastFailure = e;
            return false;
        }
    }

    @Override
    public String describeFailure()
    {
        if (description != null)
        {
            return description;
        }
        return lastFailure == null ? "Probe failed" : lastFailure.getMessage();
    }
}
