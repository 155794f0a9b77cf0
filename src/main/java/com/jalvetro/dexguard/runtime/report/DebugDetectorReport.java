package com.jalvetro.dexguard.runtime.report;

/**
 * Contains information on an attempt to trace this app.
 */
public class DebugDetectorReport extends ThreatReport
{

    private final String tracer;

    /**
     * Stores the tracer description as given; the getter returns it unchanged.
     */
    public DebugDetectorReport(int ok, int threatInfo, String tracer)
    {
        super(ok, threatInfo);
        this.tracer = tracer;
    }


    /** Returns the String describing the tracing application. */
    public String getCurrentTracer()
    {
        return tracer;
    }
}
