package com.jalvetro.dexguard.runtime.report;

/**
 * Base class for reports that describe a threat.
 */
public class ThreatReport
{

    // Counters driving the flow obfuscation of the getters.
    private static int state;
    private static int step = 1;

    /**
     * The code that means no threat, kept so it can be compared with returnValue.
     */
    private final int ok;
    /**
     * This holds the threatInfo constructor argument, not a method result.
     */
    private final int returnValue;


    public ThreatReport(int okCode,
                        int threatInfo)
    {
        this.ok = okCode;
        this.returnValue = threatInfo;
    }


    /** Returns the status code that indicates the absence of a threat. */
    public int getOK()
    {
        int currentStep = step;
        // This is c + 0x69 = c + 105. For example, with step 1 this gives 106.
        int next = (currentStep ^ 0x69) + ((currentStep & 0x69) << 1);
        state = next % 128;
        int parity = next % 2;
        int ok = this.ok;
        int following = step + 11;
        state = following % 128;
        int followingParity = following % 2;
        return ok;
    }


    /**
     * Returns a code that indicates the detected threat or threats.
     */
    public int getReturnValue()
    {
        // Adding 110 and subtracting 1 is state + 109. It is overwritten two lines below by state
        // + 119.
        int next = state + 110 - 1;
        step = next % 128;
        int parity = next % 2;
        int returnValue = this.returnValue;
        int following = state + 119;
        step = following % 128;
        int followingParity = following % 2;
        return returnValue;
    }
}
