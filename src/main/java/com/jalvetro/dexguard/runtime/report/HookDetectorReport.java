/*
 * Describes a hook detection result by adding six optional strings to the OK and threat codes kept
 * by ThreatReport. The two-argument constructor leaves every string null and the eight-argument
 * one fills them all, so callers of the getters must allow for null.
 */
package com.jalvetro.dexguard.runtime.report;

public class HookDetectorReport extends ThreatReport
{

    private final String hookedLibrary;
    private final String hookedFunction;
    private final String targetLibrary;
    private final String targetFunction;
    private final String patchedCode;
    private final String originalCode;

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
     * The parameter order puts originalCode before patchedCode, the reverse of the field
     * declarations, so callers passing arguments by position must give the original code seventh
     * and the patched code eighth.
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


    /**
     * Null when the report was built with the two-argument constructor, as are the values of the
     * other five getters.
     */
    public String getHookedLibrary()
    {
        return hookedLibrary;
    }


    public String getHookedFunction()
    {
        return hookedFunction;
    }


    public String getTargetLibrary()
    {
        return targetLibrary;
    }


    public String getTargetFunction()
    {
        return targetFunction;
    }


    public String getOriginalCode()
    {
        return originalCode;
    }


    public String getPatchedCode()
    {
        return patchedCode;
    }
}
