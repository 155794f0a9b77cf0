package com.jalvetro.dexguard.runtime.report;

/**
 * Contains information on an attempt to trace this app.
 */
public class DebugDetectorReport extends ThreatReport
{

    // Counters driving the flow obfuscation of the getter.
    private static int state;
    private static int step = 1;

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
        int current = state;
        // ((c | k) << 1) - (c ^ k) equals c + k. For example, with state 0 this gives 0x37 = 55,
        // so step becomes 55.
        int next = ((current | 0x37) << 1) - (current ^ 0x37);
        step = next % 128;
        int parity = next % 2;
        String tracer = this.tracer;
        int currentStep = step;
        // (c ^ k) + ((c & k) << 1) is another form of c + k. For example, with step 55 this gives
        // 55 + 51 = 106.
        int following = (currentStep ^ 0x33) + ((currentStep & 0x33) << 1);
        state = following % 128;
        if ((following % 2 != 0 ? 1 : 0) != 1) {
            return tracer;
        }
        int length = ((Object[]) null).length;
        return tracer;
    }
}
