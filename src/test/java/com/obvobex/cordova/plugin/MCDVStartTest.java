/*
 * Writes a calls file, runs MCDVHost under JUnitCore in a child JVM with the calls and seed given
 * as system properties, then checks the child's exit code and output.
 */
package com.obvobex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The start as the README runs it, in a JVM of its own, since exitApp ends it as it ends the app. */
public class MCDVStartTest {

    @Test
    public void theStartRunsTheCallsFileAndExitAppEndsIt() throws Exception {
        Path calls = Files.createTempFile("calls", ".txt");
        // One call per line: a name, then optionally a JSON array of arguments; a comment line and
        // a blank line are mixed in.
        Files.write(calls, Arrays.asList("# a comment", "", "initializeSdk [\"token\", \"\", \"\", \"demo\", \"info\", false, false, false, \"i\", \"c\", \"t\", \"m\"]",
                "isInitialized", "exitApp", "getSessionId"));
        // The child uses this JVM's java binary and classpath, so it loads the same classes.
        Process start = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dcalls=" + calls, "-Dseed=samples/seed.json", "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", MCDVHost.class.getName())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe.
        String output = new String(start.getInputStream().readAllBytes());
        // The output is each assertion's message, so a failure shows what the child printed.
        assertEquals(output, 0, start.waitFor());
        assertTrue(output, output.contains("MCDVPlugin2 isInitialized OK true"));
        assertTrue(output, output.contains("> exitApp"));
        // getSessionId comes after exitApp, so its absence shows the run stopped there.
        assertFalse(output, output.contains("getSessionId"));
    }
}
