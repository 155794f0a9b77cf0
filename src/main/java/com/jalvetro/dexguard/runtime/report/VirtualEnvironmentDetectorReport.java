/*
 * Reports a virtual-environment check as the process name and data directory, alongside the OK and
 * threat codes from ThreatReport. Both getters read and rewrite the static state and step
 * counters, which every instance shares and which are changed without synchronization, so a call
 * to one getter alters the path the other takes next.
 */
package com.jalvetro.dexguard.runtime.report;

/**
 * Contains information on the environment in which this app is running.
 */
public class VirtualEnvironmentDetectorReport extends ThreatReport
{

    // Counters driving the flow obfuscation of the getters.
    private static int state;
    private static int step = 1;

    private final String processName;
    private final String dataDir;


    public VirtualEnvironmentDetectorReport(int okCode,
                                            int threatInfo,
                                            String processName,
                                            String dataDir)
    {
        super(okCode, threatInfo);
        this.processName = processName;
        this.dataDir = dataDir;
    }


    public String getProcessName()
    {
        // From the initial step of 1, next is 48, so state becomes 48 and the even value selects
        // the first branch; following then works out to current + 0x77, which makes step 39.
        int next = step + 47;
        state = next % 128;
        String processName;
        if ((next % 2 != 0 ? 90 : 81) != 90) {
            processName = this.processName;
        } else {
            processName = this.processName;
            int length = ((Object[]) null).length;
        }
        int current = state;
        int following = (current ^ 0x77) + ((current & 0x77) << 1);
        step = following % 128;
        int parity = following % 2;
        return processName;
    }


    public String getDataDir()
    {
        int current = state;
        // This equals current + 0x3d, and following has the same parity as state, so an even state
        // takes the early return: 48 gives next 109 and following 112.
        int next = ((current | 0x3d) << 1) - (current ^ 0x3d);
        step = next % 128;
        int parity = next % 2;
        String dataDir = this.dataDir;
        int following = step + 3;
        state = following % 128;
        if ((following % 2 != 0 ? 0 : 1) != 0) {
            return dataDir;
        }
        ((VirtualEnvironmentDetectorReport) null).superHashCode();
        return dataDir;
    }


    private int superHashCode()
    {
        return super.hashCode();
    }
}
