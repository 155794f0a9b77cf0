package com.jalvetro.dexguard.runtime.report;

/**
 * Holds details of a detected hook. All six text fields are null when the two-argument constructor
 * is used.
 */
public class HookDetectorReport extends ThreatReport
{

    // Counters driving the flow obfuscation of the getters.
    private static int step = 1;
    private static int state;

    private final String hookedLibrary;
    private final String hookedFunction;
    private final String targetLibrary;
    private final String targetFunction;
    private final String patchedCode;
    private final String originalCode;

    /**
     * Callers must handle a null from every string getter on reports built here.
     */
    public HookDetectorReport(int ok, int threatInfo)
    {
        super(ok, threatInfo);

        this.hookedLibrary = null;
        this.hookedFunction = null;
        this.targetLibrary = null;
        this.targetFunction = null;
        this.originalCode = null;
        this.patchedCode = null;
    }


    /**
     * The order of the code arguments is original before patched, which is the reverse of the
     * field declaration order.
     */
    public HookDetectorReport(int ok,
                              int threatInfo,
                              String hookedLibrary,
                              String hookedFunction,
                              String targetLibrary,
                              String targetFunction,
                              String originalCode,
                              String patchedCode)
    {

        super(ok, threatInfo);

        this.hookedLibrary = hookedLibrary;
        this.hookedFunction = hookedFunction;
        this.targetLibrary = targetLibrary;
        this.targetFunction = targetFunction;
        this.originalCode = originalCode;
        this.patchedCode = patchedCode;
    }


    public String getHookedLibrary()
    {
        // For example, with step 1 this gives 112, so state is 112.
        int next = step + 111;
        state = next % 128;
        int parity = next % 2;
        String hookedLibrary = this.hookedLibrary;
        int current = state;
        // This is c + 0x69 = c + 105. For example, with state 112 this gives 217, so step becomes
        // 89.
        int following = ((current | 0x69) << 1) - (current ^ 0x69);
        step = following % 128;
        int followingParity = following % 2;
        return hookedLibrary;
    }


    public String getHookedFunction()
    {
        // This reads state and writes step, which is the reverse of the other getters in this
        // class.
        int next = state + 79;
        step = next % 128;
        String hookedFunction;
        if ((next % 2 == 0 ? 1 : 0) != 0) {
            hookedFunction = this.hookedFunction;
            int length = ((Object[]) null).length;
        } else {
            hookedFunction = this.hookedFunction;
        }
        // Adding 86 and subtracting 1 is a plus-85 step, taken modulo 128.
        int following = step + 86 - 1;
        state = following % 128;
        int parity = following % 2;
        return hookedFunction;
    }


    public String getTargetLibrary()
    {
        int next = step + 73;
        state = next % 128;
        String targetLibrary;
        if ((next % 2 != 0 ? 26 : 1) != 1) {
            targetLibrary = this.targetLibrary;
            int length = ((Object[]) null).length;
        } else {
            targetLibrary = this.targetLibrary;
        }
        // Adding 68 and subtracting 1 is a plus-67 step. It is based on step, not on the state
        // just written.
        int following = step + 68 - 1;
        state = following % 128;
        int parity = following % 2;
        return targetLibrary;
    }


    public String getTargetFunction()
    {
        // This is step + 69. For example, with step 1 this gives 70, which is even.
        int next = step + 70 - 1;
        state = next % 128;
        String targetFunction;
        if ((next % 2 != 0 ? 1 : 0) != 1) {
            targetFunction = this.targetFunction;
        } else {
            targetFunction = this.targetFunction;
            int quotient = 7 / 0;
        }
        return targetFunction;
    }


    public String getOriginalCode()
    {
        int next = step + 29;
        state = next % 128;
        int parity = next % 2;
        String originalCode = this.originalCode;
        // For example, with step 1, state becomes 30, so this gives 111 and step becomes 111.
        int following = state + 81;
        step = following % 128;
        if ((following % 2 == 0 ? 88 : 25) != 25) {
            ((HookDetectorReport) null).superHashCode();
            return originalCode;
        }
        return originalCode;
    }


    public String getPatchedCode()
    {
        int current = state;
        // This is c + 19, taken from state.
        int next = (current ^ 0x13) + ((current & 0x13) << 1);
        step = next % 128;
        int parity = next % 2;
        String patchedCode = this.patchedCode;
        int latest = state;
        // This is c + 0x4b = c + 75, again from state, so the step written just above is
        // overwritten.
        int following = (latest & 0x4b) + (latest | 0x4b);
        step = following % 128;
        if ((following % 2 != 0 ? 0 : 1) != 0) {
            int length = ((Object[]) null).length;
            return patchedCode;
        }
        return patchedCode;
    }


    /**
     * This only passes through to the inherited hash code.
     */
    private int superHashCode()
    {
        return super.hashCode();
    }
}
