package com.jalvetro.dexguard.runtime.report;

import java.util.List;

/**
 * Contains information on the checks that indicated that the app is running in
 * an emulator.
 */
public class EmulatorDetectorReport extends ThreatReport
{

    // Counters driving the flow obfuscation of the getters.
    private static int state;
    private static int step = 1;

    private final List<String> properties;
    private final List<String> telephonyChecks;


    /**
     * The two lists are kept as the same references that were passed in, so later changes by the
     * caller show through the getters.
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
        // The % 128 keeps the counter in 0..127 while the sum stays non-negative. For example,
        // with step 1 this gives 34, so state is 34.
        int next = step + 33;
        state = next % 128;
        int parity = next % 2;
        List<String> properties = this.properties;
        // Adding 96 and subtracting 1 is a plus-95 step. For example, with state 34 this gives
        // 129, so step becomes 1.
        int following = state + 96 - 1;
        step = following % 128;
        if ((following % 2 == 0 ? 79 : 8) != 8) {
            int length = ((Object[]) null).length;
            return properties;
        }
        return properties;
    }

    public List<String> getTelephonyChecks()
    {
        int currentStep = step;
        // (c & k) + (c | k) equals c + k. For example, with step 1 this gives 1 + 25 = 26.
        int next = (currentStep & 0x19) + (currentStep | 0x19);
        state = next % 128;
        int parity = next % 2;
        List<String> telephonyChecks = this.telephonyChecks;
        int latestStep = step;
        // This is computed from step, not from the state value just written, so it overwrites that
        // state.
        int following = (latestStep & 0x7d) + (latestStep | 0x7d);
        state = following % 128;
        if ((following % 2 != 0 ? 54 : 23) != 23) {
            ((EmulatorDetectorReport) null).superHashCode();
            return telephonyChecks;
        }
        return telephonyChecks;
    }

    /**
     * This only passes through to the inherited hash code.
     */
    private int superHashCode()
    {
        return super.hashCode();
    }
}
