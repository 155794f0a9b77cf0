/*
 * Checks that every threat report returns exactly the values it was built with, however often and
 * in whatever order its getters run. Six reports are built, getter checks and a pair of base-value
 * checks per report are queued as Runnables, and the whole list is shuffled with a fixed seed and
 * run 500 times, so a getter that changes state or depends on call order fails the same way on
 * every run.
 */
package com.jalvetro.dexguard.runtime.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ThreatReportTest {

    @Test
    public void reportsGiveBackWhatTheyWereBuiltWithOnEveryCallInAnyOrder() {
        List<String> properties = Arrays.asList("ro.kernel.qemu");
        List<String> telephonyChecks = Arrays.asList("imei");
        DebugDetectorReport debug = new DebugDetectorReport(0, 1, "gdb");
        EmulatorDetectorReport emulator = new EmulatorDetectorReport(0, 2, properties, telephonyChecks);
        FileCheckerReport file = new FileCheckerReport(0, 3, "/system/xbin/su");
        // Built with all six optional texts; bareHook below uses the two-argument form, so its
        // optional getters must return null.
        HookDetectorReport hook = new HookDetectorReport(0, 4, "libc.so", "open", "libapp.so", "check", "original", "patched");
        HookDetectorReport bareHook = new HookDetectorReport(0, 5);
        VirtualEnvironmentDetectorReport virtual = new VirtualEnvironmentDetectorReport(0, 6, "com.app:remote", "/data/data/com.app");
        ThreatReport[] reports = {debug, emulator, file, hook, bareHook, virtual};
        // assertSame on the two lists requires the getters to return the very list passed in, not
        // a copy.
        List<Runnable> calls = new ArrayList<>(Arrays.asList(
                () -> assertEquals("gdb", debug.getCurrentTracer()),
                () -> assertSame(properties, emulator.getProperties()),
                () -> assertSame(telephonyChecks, emulator.getTelephonyChecks()),
                () -> assertEquals("/system/xbin/su", file.getFileName()),
                () -> assertEquals("libc.so", hook.getHookedLibrary()),
                () -> assertEquals("open", hook.getHookedFunction()),
                () -> assertEquals("libapp.so", hook.getTargetLibrary()),
                () -> assertEquals("check", hook.getTargetFunction()),
                () -> assertEquals("original", hook.getOriginalCode()),
                () -> assertEquals("patched", hook.getPatchedCode()),
                () -> assertNull(bareHook.getHookedLibrary()),
                () -> assertNull(bareHook.getPatchedCode()),
                () -> assertEquals("com.app:remote", virtual.getProcessName()),
                () -> assertEquals("/data/data/com.app", virtual.getDataDir())));
        // The second constructor argument was set to the array position plus one, so debug at
        // index 0 expects 1 and virtual at index 5 expects 6.
        for (int i = 0; i < reports.length; i++) {
            // Copies into locals because the lambdas can capture only effectively final variables,
            // which the loop counter i is not.
            ThreatReport report = reports[i];
            int threatInfo = i + 1;
            calls.add(() -> assertEquals(0, report.getOK()));
            calls.add(() -> assertEquals(threatInfo, report.getReturnValue()));
        }
        // A fixed seed keeps the 26 checks in the same shuffled orders on every run, so a failure
        // is reproducible.
        Random random = new Random(19);
        for (int round = 0; round < 500; round++) {
            Collections.shuffle(calls, random);
            calls.forEach(Runnable::run);
        }
    }
}
