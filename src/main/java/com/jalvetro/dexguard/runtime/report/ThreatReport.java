package com.jalvetro.dexguard.runtime.report;

/**
 * Base class for reports that describe a threat.
 */
public class ThreatReport
{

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
        return ok;
    }


    /**
     * Returns a code that indicates the detected threat or threats.
     */
    public int getReturnValue()
    {
        return returnValue;
    }
}
