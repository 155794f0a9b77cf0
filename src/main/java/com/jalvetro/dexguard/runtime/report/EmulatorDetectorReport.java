/*
 * Holds the result of an emulator check: ThreatReport keeps the OK and threat codes, and two
 * string lists record which property checks and which telephony checks pointed to an emulator.
 */
package com.jalvetro.dexguard.runtime.report;

import java.util.List;

/**
 * Contains information on the checks that indicated that the app is running in
 * an emulator.
 */
public class EmulatorDetectorReport extends ThreatReport
{

    private final List<String> properties;
    private final List<String> telephonyChecks;


    /**
     * Stores the caller's lists as given, so later changes to those lists show through the
     * getters.
     */
    public EmulatorDetectorReport(int okCode,
                                  int threatInfo,
                                  List<String> properties,
                                  List<String> telephonyChecks)
    {
        super(okCode, threatInfo);
        this.properties = properties;
        this.telephonyChecks = telephonyChecks;
    }


    public List<String> getProperties()
    {
        return properties;
    }

    public List<String> getTelephonyChecks()
    {
        return telephonyChecks;
    }
}
