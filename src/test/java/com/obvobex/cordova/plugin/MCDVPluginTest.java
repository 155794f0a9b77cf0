/*
 * Drives the plugin through MCDVHost the way the JavaScript side would, checking both the direct
 * answer to each action and the events that reach registered callbacks. Each test gets a fresh
 * host built from the sample seed in setUp and stopped in tearDown. The private exec helper clears
 * host.results before every call, so events() and the returned result only ever reflect the latest
 * action and the work it triggered. Callbacks are registered with their set actions before the
 * action that fires them. A few tests call MCDVError, MCDVHelpers and MCDVListener directly and
 * then use host.settle() to collect what they queued.
 */
package com.obvobex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.obvobex.sdk.MIBBleManager;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBTa;
import com.obvobex.sdk.MIBVehicleTimeSynchroManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MCDVPluginTest {

    /**
     * All 18 event-registration actions; callbacksGetTheirEventsUntilUnset expects each one to
     * receive at least one event from session(), and none after its "un"-prefixed action has run.
     */
    private static final String[] CALLBACKS = {"setOnTaInstallingCallback", "setOnTaInstallationEndedCallback", "setOnTaReadyCallback",
            "setOnInitializeUserEndedCallback", "setOnRefreshKeysCallback", "setOnVehicleAddedCallback", "setOnVehicleRemovedCallback",
            "setOnVehicleUpdatedCallback", "setOnKeyTimeRangeAvailable", "setOnKeyTimeRangeExpired", "setOnBleScanStatusCallback",
            "setOnCommandReadyToSentCallback", "setOnCommandSentCallback", "setOnCommandProcessedCallback",
            "setOnVehicleTimeSynchronizingCallback", "setOnVehicleTimeSynchronizationEndedCallback", "setOnPushReceivedCallback", "setOnLogCallback"};
    /**
     * Key list written to the server's "/users/1/keys" to leave out CAR-2, so the next refreshKeys
     * removes that vehicle.
     */
    private static final String CAR_1_AND_3 = "[{\"transceiverId\": \"CAR-1\", \"start\": \"2020-01-01T00:00:00Z\", \"end\": \"2099-01-01T00:00:00Z\"}, "
            + "{\"transceiverId\": \"CAR-3\", \"start\": \"2020-01-01T00:00:00Z\", \"end\": \"2021-01-01T00:00:00Z\"}]";
    /**
     * initializeUser arguments as JSON text, which exec passes on unchanged; seven entries,
     * whereas the five-entry form answers INIT_ERROR. The leading "token" text must never show up
     * in the plugin's log.
     */
    private static final String USER = "[\"token\", {\"email\": \"a@b.c\"}, {\"name\": \"A\"}, \"app\", true, false, 5]";

    private MCDVHost host;

    @Before
    public void setUp() throws Exception {
        // Also called mid-test by callbacksGetTheirEventsUntilUnset, after stopping the first
        // host, to start over with a clean plugin and server.
        host = MCDVHost.start(new String(Files.readAllBytes(Paths.get("samples/seed.json"))));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Runs the action with these arguments, or with the one that is an arguments array's JSON; gives
     * the answer on its own callback, if any. Its events stay in host.results.
     */
    private MCDVHost.Result exec(String action, Object... args) throws Exception {
        // Clearing first means host.results holds only what this call and its settle produced;
        // events() depends on this.
        host.results.clear();
        // One String argument starting with "[" is sent as the whole arguments array, as for USER;
        // anything else is wrapped, so exec("getVehicleByTransceiverId", "CAR-1") sends ["CAR-1"].
        // A single plain string beginning with "[" therefore can't be sent as itself.
        String callbackId = host.exec(action, args.length == 1 && args[0] instanceof String && ((String) args[0]).startsWith("[") ? (String) args[0] : new JSONArray(Arrays.asList(args)).toString());
        // The answer is the first result on this call's own callback id; null when the action sent
        // nothing back, which tests for setRunCommandAfterMandatorySynchronization and the
        // un-actions rely on.
        return host.results.stream().filter(result -> result.callbackId.equals(callbackId)).findFirst().orElse(null);
    }

    /** The payloads that the last exec sent to the callback registered by setAction. */
    private List<String> events(String setAction) {
        // Matches on the action that MCDVHost recorded when it issued the callback id, so events
        // sent later to a registration's id are found by the name of the set action that created
        // it.
        return host.results.stream().filter(result -> setAction.equals(result.action)).map(result -> result.payload).collect(Collectors.toList());
    }

    private static JSONObject json(MCDVHost.Result result) throws Exception {
        // Throws unless the payload is JSON object text; string, number and boolean payloads must
        // be compared as text instead.
        return new JSONObject(result.payload);
    }

    private MCDVHost.Result init(Object token, String environment, String verbosity) throws Exception {
        // Twelve initializeSdk arguments; only token, environment and verbosity vary between
        // tests, and "SP01" is what getSpCode later reports.
        return exec("initializeSdk", token, "SP01", "app", environment, verbosity, false, false, false, "icon", "channel", "title", "message");
    }

    /** SDK started, the sample's user identified and its keys fetched. */
    private void identify() throws Exception {
        // A null token selects the SP-code form; the seed then gives this user three keys, CAR-1
        // to CAR-3, on refreshKeys.
        init(null, "dev", "debug");
        exec("initializeUser", USER);
        exec("refreshKeys");
    }

    /** Whether the plugin wrote this text to the device log. */
    private static boolean logged(String text) {
        // Robolectric's ShadowLog keeps everything logged under the plugin's tag, so this can
        // check both what was and wasn't written.
        return ShadowLog.getLogsForTag("ObvoBexPlugin").stream().anyMatch(log -> log.msg.contains(text));
    }

    private void register(String... setActions) throws Exception {
        // Each registration goes through exec, which clears results, so after register only the
        // last registration's output is left.
        for (String setAction : setActions) {
            exec(setAction);
        }
    }

    @Test
    public void sdkStartsAndStops() throws Exception {
        // Before any initializeSdk, retry answers with the NOT_INITIALIZED error.
        assertEquals("NOT_INITIALIZED", json(exec("retryInitializeSdk")).getString("name"));
        MCDVHost.Result started = init("token", "Prod", "info");
        assertTrue(started.ok);
        assertTrue(json(started).getBoolean("isTaInstalled"));
        // The token must not appear quoted in any log line.
        assertFalse(logged("\"token\""));
        assertEquals("true", exec("isInitialized").payload);
        assertTrue(exec("retryInitializeSdk").ok);
        assertTrue(exec("close").ok);
        assertEquals("false", exec("isInitialized").payload);
        assertEquals("NOT_IMPLEMENTED", json(exec("retryInitLibIfPushIdTimeout")).getString("name"));
        // An unknown environment name fails with UNKNOWN_ENV yet keeps the callback.
        MCDVHost.Result unknown = init("token", "staging", "info");
        assertFalse(unknown.ok);
        assertTrue(unknown.keepCallback);
        assertEquals("UNKNOWN_ENV", json(unknown).getString("name"));
    }

    @Test
    public void everyEnvironmentNameSelectsItsEnvironmentInAnyCase() throws Exception {
        // Mixed case on purpose: each name is looked up in lower case, for example "PREPROD" reads
        // property "mib.api.url.preprod".
        String[] names = {"PROD", "integ", "Dev", "demo", "PREPROD", "test", "mib_internal", "Undefined"};
        for (String name : names) {
            // Per-environment URL property; getEnvUrl must answer the value set here for the
            // environment just selected.
            System.setProperty("mib.api.url." + name.toLowerCase(), "http://" + name.toLowerCase());
        }
        try {
            for (String name : names) {
                assertTrue(name, init("token", name, "info").ok);
                assertEquals("http://" + name.toLowerCase(), exec("getEnvUrl").payload);
            }
        } finally {
            // Cleared in finally so these properties don't leak into later tests run in the same
            // JVM.
            for (String name : names) {
                System.clearProperty("mib.api.url." + name.toLowerCase());
            }
        }
    }

    @Test
    public void sdkFactsComeFromTheRunningSdk() throws Exception {
        init(null, "dev", "info");
        assertEquals("1.0.0-standin", exec("getMIBSDKVersion").payload);
        assertEquals("inblue-1.0.0-standin", exec("getInblueSDKVersion").payload);
        assertEquals("ta-1.0.0-standin", exec("getTAVersion").payload);
        // With no "mib.api.url.dev" property, dev reports the URL that start() put in
        // "mib.api.url", the local server's.
        assertEquals(host.server.getUrl(), exec("getEnvUrl").payload);
        assertEquals("Android 15", exec("getPlatformId").payload);
        assertEquals("SP01", exec("getSpCode").payload);
        String device = exec("getUniqueAppOnDeviceId").payload;
        String installation = exec("getIbAppInstallationId").payload;
        String session = exec("getSessionId").payload;
        // A second initializeSdk keeps the device and installation ids but opens a new session, so
        // the session id changes.
        init(null, "dev", "info");
        assertEquals(device, exec("getUniqueAppOnDeviceId").payload);
        assertEquals(installation, exec("getIbAppInstallationId").payload);
        assertFalse(session.equals(exec("getSessionId").payload));
    }

    @Test
    public void tokenNullEmptyOrTheTextNullTakesTheSpCodeForm() throws Exception {
        // Null, empty text and the text "null" all count as no token, the same three cases
        // cdvArgsIsEmpty accepts, so each takes the SP-code form.
        for (Object token : new Object[] {null, "", "null"}) {
            init(token, "dev", "info");
            assertEquals("SP01", exec("getSpCode").payload);
        }
        init("token", "dev", "info");
        // With a real token the SP code isn't used, and the payload is the text "null".
        assertEquals("null", exec("getSpCode").payload);
        // Neither token nor SP code is given, so the call is refused with INVALID_PARAMETER.
        MCDVHost.Result noSpCode = exec("initializeSdk", "", "", "app", "dev", "info", false, false, false, "i", "c", "t", "m");
        assertFalse(noSpCode.ok);
        assertEquals("INVALID_PARAMETER", json(noSpCode).getString("name"));
    }

    @Test
    public void theTaInstallsOnceAndReinstallsOnDemand() throws Exception {
        // Registered before the first init, since installation happens during initializeSdk.
        register("setOnTaInstallingCallback", "setOnTaInstallationEndedCallback", "setOnTaReadyCallback");
        init(null, "dev", "info");
        // Installation progress arrives in four steps, 25 to 100, each as a number payload.
        assertEquals(Arrays.asList("25", "50", "75", "100"), events("setOnTaInstallingCallback"));
        assertEquals("SUCCESS", new JSONObject(events("setOnTaInstallationEndedCallback").get(0)).getString("status"));
        assertEquals(1, events("setOnTaReadyCallback").size());
        assertEquals("true", exec("isTAInstalled").payload);
        // A second init finds the TA installed and sends no progress.
        init(null, "dev", "info");
        assertTrue(events("setOnTaInstallingCallback").isEmpty());
        // reinitializeTA installs again: four more progress events and one more ready event.
        assertTrue(exec("reinitializeTA").ok);
        assertEquals(4, events("setOnTaInstallingCallback").size());
        assertEquals(1, events("setOnTaReadyCallback").size());
    }

    @Test
    public void usersAreInitializedAnonymousOrIdentified() throws Exception {
        register("setOnInitializeUserEndedCallback", "setOnRefreshKeysCallback");
        init(null, "dev", "info");
        // Anonymous form: the first three entries are null; an ended payload of "{}" means success
        // with no error.
        exec("initializeUser", "[null, null, null, \"app\", true, null, 5]");
        assertEquals(Arrays.asList("{}"), events("setOnInitializeUserEndedCallback"));
        // The anonymous user has no keys on the server.
        exec("refreshKeys");
        // The anonymous user has no keys on the server, so the refresh event carries an error
        // object instead of a status.
        assertEquals("MIB_API_ERROR", new JSONObject(events("setOnRefreshKeysCallback").get(0)).getJSONObject("error").getString("name"));
        exec("initializeUser", USER);
        assertEquals(Arrays.asList("{}"), events("setOnInitializeUserEndedCallback"));
        assertFalse(logged("\"token\""));
        exec("refreshKeys");
        assertEquals("SUCCESS", new JSONObject(events("setOnRefreshKeysCallback").get(0)).getString("status"));
    }

    @Test
    public void badUserArgumentsAnswerInitErrorAndServerFailuresTheSdkError() throws Exception {
        register("setOnInitializeUserEndedCallback");
        init(null, "dev", "info");
        // Only five entries, so the ended callback reports INIT_ERROR while the call itself is
        // answered normally.
        exec("initializeUser", "[null, null, null, \"app\", true]");
        assertEquals("INIT_ERROR", new JSONObject(events("setOnInitializeUserEndedCallback").get(0)).getString("name"));
        // With the local server stopped, the next user init fails with MIB_API_CONNECTION_ERROR.
        host.server.stop();
        exec("initializeUser", USER);
        assertEquals("MIB_API_CONNECTION_ERROR", new JSONObject(events("setOnInitializeUserEndedCallback").get(0)).getString("name"));
    }

    @Test
    public void configurationIsStoredAndReadBack() throws Exception {
        // Paired with keys by index; setter i stores 100 + i, so setDelayRemoteLogBackground at
        // index 8 stores 108. Note setRequestDataVehicleMaxRetry is read back as
        // commandRequestDataVehicleMaxRetry.
        String[] setters = {"setCommandVehicleTimeOut", "setCommandVehicleMaxRetry", "setDelayWaitForVehicleReady", "setTaInstallationTimeOut",
                "setVehicleOutOfRangeDelay", "setRequestDataVehicleMaxRetry", "setMaxDelayToRefreshSyncDataCache", "setDelayRemoteLogForeground", "setDelayRemoteLogBackground"};
        String[] keys = {"commandVehicleTimeOut", "commandVehicleMaxRetry", "delayWaitForVehicleReady", "taInstallationTimeOut",
                "vehicleOutOfRangeDelay", "commandRequestDataVehicleMaxRetry", "maxDelayToRefreshSyncDataCache", "delayRemoteLogForeground", "delayRemoteLogBackground"};
        for (int i = 0; i < setters.length; i++) {
            assertTrue(exec(setters[i], 100 + i).ok);
        }
        // This setter answers nothing, yet its value still shows in the configuration below.
        assertNull(exec("setRunCommandAfterMandatorySynchronization", true));
        JSONObject configuration = json(exec("getMIBSDKConfiguration"));
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], 100 + i, configuration.getInt(keys[i]));
        }
        assertTrue(configuration.getBoolean("runCommandAfterMandatorySynchronization"));
        // A negative delay is refused with INVALID_PARAMETER and the stored 108 stays.
        MCDVHost.Result rejected = exec("setDelayRemoteLogBackground", -5);
        assertFalse(rejected.ok);
        assertEquals("INVALID_PARAMETER", json(rejected).getString("name"));
        assertEquals(108, json(exec("getMIBSDKConfiguration")).getInt("delayRemoteLogBackground"));
        assertEquals("NOT_IMPLEMENTED", json(exec("setDisableBleScanWhenAppInBackground", true)).getString("name"));
    }

    @Test
    public void refreshedKeysAreSortedAndTheirTimeRangesAnnounced() throws Exception {
        register("setOnRefreshKeysCallback", "setOnKeyTimeRangeAvailable", "setOnKeyTimeRangeExpired");
        identify();
        // From the seed: CAR-1's key is received, CAR-2's awaited and CAR-3's planned; the first
        // entry of each list is checked.
        JSONObject refreshed = new JSONObject(events("setOnRefreshKeysCallback").get(0));
        assertEquals("SUCCESS", refreshed.getString("status"));
        assertEquals("CAR-1", refreshed.getJSONArray("receivedKeys").getJSONObject(0).getString("transceiverId"));
        assertEquals("CAR-2", refreshed.getJSONArray("awaitedKeys").getJSONObject(0).getString("transceiverId"));
        assertEquals("CAR-3", refreshed.getJSONArray("plannedKeys").getJSONObject(0).getString("transceiverId"));
        // CAR-1's time range is announced as available and CAR-3's as expired.
        assertEquals("CAR-1", new JSONObject(events("setOnKeyTimeRangeAvailable").get(0)).getString("transceiverId"));
        assertEquals("CAR-3", new JSONObject(events("setOnKeyTimeRangeExpired").get(0)).getString("transceiverId"));
    }

    @Test
    public void vehiclesFollowTheKeys() throws Exception {
        register("setOnVehicleAddedCallback", "setOnVehicleRemovedCallback");
        init(null, "dev", "info");
        exec("initializeUser", USER);
        // Before refreshKeys the user has no vehicles, and a lookup answers UNKNOWN_VEHICLE.
        assertEquals("[]", exec("getAllVehicles").payload);
        assertEquals("UNKNOWN_VEHICLE", json(exec("getVehicleByTransceiverId", "CAR-1")).getString("name"));
        exec("refreshKeys");
        // One added event per seeded key, three in all.
        assertEquals(3, events("setOnVehicleAddedCallback").size());
        assertEquals(3, new JSONArray(exec("getAllVehicles").payload).length());
        assertEquals("CAR-2", json(exec("getVehicleByTransceiverId", "CAR-2")).getString("transceiverId"));
        MCDVHost.Result unknown = exec("getVehicleByTransceiverId", "CAR-9");
        assertFalse(unknown.ok);
        assertEquals("UNKNOWN_VEHICLE", json(unknown).getString("name"));
        // Writes CAR_1_AND_3 to the server so the second refresh drops CAR-2: one removed event
        // and two vehicles left.
        exec("sendPatchAPIRequest", "/users/1/keys", 0, new JSONObject("{\"keys\": " + CAR_1_AND_3 + "}"));
        exec("refreshKeys");
        assertEquals("CAR-2", new JSONObject(events("setOnVehicleRemovedCallback").get(0)).getString("transceiverId"));
        assertEquals(2, new JSONArray(exec("getAllVehicles").payload).length());
    }

    @Test
    public void theBleScanBringsVehiclesWithACurrentKeyInRange() throws Exception {
        register("setOnBleScanStatusCallback", "setOnCommandReadyToSentCallback", "setOnVehicleUpdatedCallback");
        identify();
        // start() switched Bluetooth on in the shadow adapter.
        assertEquals("true", exec("isBLEEnabledOnMobile").payload);
        assertEquals("[]", exec("getScannedVehicles").payload);
        exec("startBleScan");
        // Event payloads are compared as exact JSON text, so key order and spacing matter here.
        assertEquals("{\"status\":\"STARTED\"}", events("setOnBleScanStatusCallback").get(0));
        // Only CAR-1, whose key is current, comes into range: one ready-to-send event and an
        // AT_PROXIMITY change.
        assertEquals(1, events("setOnCommandReadyToSentCallback").size());
        assertTrue(new JSONObject(events("setOnVehicleUpdatedCallback").get(0)).getJSONObject("changedProperties").getBoolean("AT_PROXIMITY"));
        assertEquals("true", exec("isBleScanStarted").payload);
        assertEquals("true", exec("isReadyToSendCommand").payload);
        JSONArray scanned = new JSONArray(exec("getScannedVehicles").payload);
        assertEquals(1, scanned.length());
        assertEquals("CAR-1", scanned.getJSONObject(0).getString("transceiverId"));
        exec("stopBleScan");
        assertEquals("{\"status\":\"STOPPED\"}", events("setOnBleScanStatusCallback").get(0));
        assertEquals("false", exec("isBleScanStarted").payload);
        assertEquals("false", exec("isReadyToSendCommand").payload);
        // With Bluetooth off the scan doesn't start; the caller still gets OK.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals("false", exec("isBLEEnabledOnMobile").payload);
        assertTrue(exec("startBleScan").ok);
        assertTrue(events("setOnBleScanStatusCallback").isEmpty());
        assertEquals("false", exec("isBleScanStarted").payload);
    }

    @Test
    public void lockAndUnlockReachVehiclesInRange() throws Exception {
        register("setOnCommandSentCallback", "setOnCommandProcessedCallback", "setOnVehicleUpdatedCallback");
        // Before any vehicle is known, the lookup reports on the command-processed callback.
        assertTrue(exec("sendLockToVehicle", "CAR-1").ok);
        assertEquals("UNKNOWN_VEHICLE", new JSONObject(events("setOnCommandProcessedCallback").get(0)).getJSONObject("error").getString("name"));
        identify();
        // The scan puts CAR-1 in range, which lock and unlock need.
        exec("startBleScan");
        assertTrue(exec("sendLockToVehicle", "CAR-1").ok);
        assertEquals("LOCK", new JSONObject(events("setOnCommandSentCallback").get(0)).getString("action"));
        JSONObject processed = new JSONObject(events("setOnCommandProcessedCallback").get(0));
        assertEquals("SUCCESS", processed.getString("cmdStatus"));
        assertFalse(processed.has("error"));
        assertTrue(new JSONObject(events("setOnVehicleUpdatedCallback").get(0)).getJSONObject("changedProperties").getBoolean("LOCKED"));
        exec("sendUnlockToVehicle", "CAR-1");
        // Unlock reports only the LOCKED property, now false.
        assertEquals("{\"LOCKED\":false}", new JSONObject(events("setOnVehicleUpdatedCallback").get(0)).getJSONObject("changedProperties").toString());
        // CAR-2 is known but not in range: the command fails with VEHICLE_OUT_OF_RANGE and no sent
        // event.
        exec("sendLockToVehicle", "CAR-2");
        processed = new JSONObject(events("setOnCommandProcessedCallback").get(0));
        assertEquals("FAILED", processed.getString("cmdStatus"));
        assertEquals("VEHICLE_OUT_OF_RANGE", processed.getJSONObject("error").getString("name"));
        assertTrue(events("setOnCommandSentCallback").isEmpty());
        assertTrue(exec("sendUnlockToVehicle", "CAR-9").ok);
        assertEquals("UNKNOWN_VEHICLE", new JSONObject(events("setOnCommandProcessedCallback").get(0)).getJSONObject("error").getString("name"));
    }

    @Test
    public void vehicleInfoSendsTheCarsChangedData() throws Exception {
        register("setOnVehicleUpdatedCallback");
        identify();
        // Reading CAR-2 sends an update with its seeded mileage of 3020 and LOCKED set.
        assertTrue(exec("getVehicleInfo", "CAR-2").ok);
        JSONObject updated = new JSONObject(events("setOnVehicleUpdatedCallback").get(0));
        assertEquals("CAR-2", updated.getJSONObject("vehicle").getString("transceiverId"));
        assertEquals(3020, updated.getJSONObject("changedProperties").getInt("MILEAGE"));
        assertTrue(updated.getJSONObject("changedProperties").getBoolean("LOCKED"));
        // A second read finds nothing changed, so no update event is sent.
        exec("getVehicleInfo", "CAR-2");
        assertTrue(events("setOnVehicleUpdatedCallback").isEmpty());
    }

    @Test
    public void mandatoryTimeSynchronizationRunsBeforeTheCommand() throws Exception {
        register("setOnVehicleTimeSynchronizingCallback", "setOnVehicleTimeSynchronizationEndedCallback", "setOnCommandProcessedCallback");
        identify();
        exec("startBleScan");
        // An unknown error name is refused, and nothing is set to await synchronization.
        assertFalse(exec("enableMockTimeSynchronization", true, true, "NO_SUCH_ERROR").ok);
        assertEquals("false", exec("hasSynchronizationAwaited", "CAR-1").payload);
        // Makes synchronization mandatory, so after the mock is enabled CAR-1 awaits it and the
        // next command runs it first.
        exec("setRunCommandAfterMandatorySynchronization", true);
        assertTrue(exec("enableMockTimeSynchronization", true, true, "NO_ERROR").ok);
        assertEquals("true", exec("hasSynchronizationAwaited", "CAR-1").payload);
        // The lock runs the synchronization first: three progress events ending at 100, an ended
        // event marked mandatory, then the command succeeds.
        exec("sendLockToVehicle", "CAR-1");
        List<String> progress = events("setOnVehicleTimeSynchronizingCallback");
        assertEquals(3, progress.size());
        assertEquals(100, new JSONObject(progress.get(2)).getInt("progression"));
        JSONObject ended = new JSONObject(events("setOnVehicleTimeSynchronizationEndedCallback").get(0));
        assertEquals("SUCCESS", ended.getString("status"));
        assertTrue(ended.getBoolean("isTimeSynchroMandatory"));
        assertEquals("SUCCESS", new JSONObject(events("setOnCommandProcessedCallback").get(0)).getString("cmdStatus"));
        // Once synchronized, CAR-1 no longer awaits it; asking about CAR-2 answers an error.
        assertEquals("false", exec("hasSynchronizationAwaited", "CAR-1").payload);
        assertFalse(exec("hasSynchronizationAwaited", "CAR-2").ok);
    }

    @Test
    public void timeSynchronizationErrorNamesAreMappedBothWays() throws Exception {
        register("setOnVehicleTimeSynchronizationEndedCallback");
        identify();
        // Pairs of the name given to the mock and the name expected on the ended event; three are
        // renamed, such as NETWORK_OFFLINE to MIB_API_NETWORK_ERROR, and four pass through
        // unchanged.
        String[][] names = {{"BLE_CNX_ERROR", "BLE_CNX_ERROR"}, {"NETWORK_OFFLINE", "MIB_API_NETWORK_ERROR"}, {"NETWORK_TIME_OUT", "MIB_API_TIMEOUT_ERROR"},
                {"API_ERROR", "MIB_API_ERROR"}, {"VEHICLE_TIME_SYNCHRO_KEY_REMOVED", "VEHICLE_TIME_SYNCHRO_KEY_REMOVED"},
                {"VEHICLE_TIME_SYNCHRO_TIMEOUT", "VEHICLE_TIME_SYNCHRO_TIMEOUT"}, {"VEHICLE_TIME_SYNCHRO_ERROR", "VEHICLE_TIME_SYNCHRO_ERROR"}};
        for (String[] name : names) {
            exec("enableMockTimeSynchronization", true, false, name[0]);
            // Reading CAR-1 runs the mocked synchronization, whose ended event carries the mapped
            // error.
            exec("getVehicleInfo", "CAR-1");
            JSONObject ended = new JSONObject(events("setOnVehicleTimeSynchronizationEndedCallback").get(0));
            assertEquals("FAILED", ended.getString("status"));
            assertEquals(name[0], name[1], ended.getJSONObject("error").getString("name"));
        }
        // NO_ERROR ends without any error key.
        exec("enableMockTimeSynchronization", true, false, "NO_ERROR");
        exec("getVehicleInfo", "CAR-1");
        assertFalse(new JSONObject(events("setOnVehicleTimeSynchronizationEndedCallback").get(0)).has("error"));
    }

    @Test
    public void serverRequestsAnswerTheServersJsonOrTheError() throws Exception {
        init(null, "dev", "info");
        // The seed gives CAR-1 the color blue; the PATCH below changes what the server stores, so
        // the following GET sees red.
        assertEquals("blue", json(exec("sendGetAPIRequest", "/vehicles/CAR-1", 0)).getString("color"));
        assertEquals("1", json(exec("sendPostAPIRequest", "/trips", 0, new JSONObject("{\"km\": 12}"))).getString("id"));
        assertEquals("red", json(exec("sendPatchAPIRequest", "/vehicles/CAR-1", 0, new JSONObject("{\"color\": \"red\"}"))).getString("color"));
        assertEquals("red", json(exec("sendGetAPIRequest", "/vehicles/CAR-1", 0)).getString("color"));
        // Paths the server doesn't know fail with MIB_API_ERROR for both GET and PATCH.
        for (MCDVHost.Result missing : new MCDVHost.Result[] {exec("sendGetAPIRequest", "/none", 0), exec("sendPatchAPIRequest", "/none", 0, new JSONObject())}) {
            assertFalse(missing.ok);
            assertEquals("MIB_API_ERROR", json(missing).getString("name"));
        }
        // With the server stopped, the request fails with MIB_API_CONNECTION_ERROR.
        host.server.stop();
        MCDVHost.Result unreachable = exec("sendPostAPIRequest", "/trips", 2, new JSONObject());
        assertFalse(unreachable.ok);
        assertEquals("MIB_API_CONNECTION_ERROR", json(unreachable).getString("name"));
    }

    @Test
    public void aPushReachesThePushCallbackWithItsData() throws Exception {
        register("setOnPushReceivedCallback");
        init(null, "dev", "info");
        // push doesn't go through the exec helper, so the init's output must be cleared by hand.
        host.results.clear();
        // Each data key arrives as a field of the push event.
        host.push(new JSONObject("{\"title\": \"Key shared\", \"transceiverId\": \"CAR-2\"}"));
        JSONObject push = new JSONObject(events("setOnPushReceivedCallback").get(0));
        assertEquals("Key shared", push.getString("title"));
        assertEquals("CAR-2", push.getString("transceiverId"));
    }

    @Test
    public void logLinesAtOrAboveTheVerbosityReachTheLogCallback() throws Exception {
        register("setOnLogCallback");
        // Lowest to highest; only the first three levels are checked below.
        List<String> order = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");
        // Verbosity text and the lowest level it should show; "Debug" checks that case is ignored,
        // and "warning" maps to WARN.
        String[][] levels = {{"debug", "DEBUG"}, {"Debug", "DEBUG"}, {"info", "INFO"}, {"warning", "WARN"}, {"error", "ERROR"}};
        for (String[] level : levels) {
            init(null, "dev", level[0]);
            host.results.clear();
            // Calls host directly so results build up across the push, the anonymous user init and
            // the failing request, which together produce lines at several levels.
            host.push(new JSONObject());
            host.exec("initializeUser", "[null, null, null, \"app\", true, null, 5]");
            host.exec("sendGetAPIRequest", "[\"/none\", 0]");
            for (String logLevel : order.subList(0, 3)) {
                boolean shown = events("setOnLogCallback").stream().anyMatch(line -> line.contains("\"level\":\"" + logLevel + "\""));
                // A level is shown exactly when it sits at or above the threshold; for "info",
                // DEBUG (index 0) is hidden while INFO and WARN are shown.
                assertEquals(level[0] + " " + logLevel, order.indexOf(logLevel) >= order.indexOf(level[1]), shown);
            }
        }
    }

    @Test
    public void theAppIsRelaunchedInANewTask() throws Exception {
        assertTrue(exec("relaunchApp").ok);
        // Robolectric records started activities on the application, so the relaunch intent can be
        // read back.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CordovaActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A session that sends every event once the sample's keys are on the server. */
    private void session() throws Exception {
        // Runs everything through host.exec so results accumulate: reinitializeTA gives TA events,
        // debug verbosity gives log lines, the key patch and second refresh give a removal, and
        // the final push gives a push event.
        host.results.clear();
        for (String[] call : new String[][] {{"initializeSdk", "[null, \"SP01\", \"app\", \"dev\", \"debug\", false, false, false, \"i\", \"c\", \"t\", \"m\"]"},
                {"reinitializeTA", "[]"}, {"initializeUser", USER}, {"refreshKeys", "[]"}, {"startBleScan", "[]"},
                {"enableMockTimeSynchronization", "[true, false, \"NO_ERROR\"]"}, {"sendLockToVehicle", "[\"CAR-1\"]"},
                {"sendPatchAPIRequest", "[\"/users/1/keys\", 0, {\"keys\": " + CAR_1_AND_3 + "}]"}, {"refreshKeys", "[]"}}) {
            host.exec(call[0], call[1]);
        }
        host.push(new JSONObject());
    }

    @Test
    public void callbacksGetTheirEventsUntilUnset() throws Exception {
        register(CALLBACKS);
        session();
        for (String setAction : CALLBACKS) {
            assertFalse(setAction, events(setAction).isEmpty());
        }
        // A fresh host, so the unset check starts with no registrations left from the first
        // session.
        host.stop();
        setUp();
        register(CALLBACKS);
        for (String setAction : CALLBACKS) {
            // Each un-action answers nothing on its own callback.
            assertNull(exec("un" + setAction));
        }
        session();
        // After unsetting, no result goes to a callback id that a set action created.
        assertTrue(host.results.stream().noneMatch(result -> result.action.startsWith("set")));
    }

    @Test
    public void anUnknownActionAnswersUnknownCdvCommand() throws Exception {
        // Any action the plugin doesn't know answers UNKNOWN_CDV_COMMAND.
        MCDVHost.Result unknown = exec("openTrunk");
        assertFalse(unknown.ok);
        assertEquals("UNKNOWN_CDV_COMMAND", json(unknown).getString("name"));
    }

    @Test
    public void destroyingThePluginDestroysTheSdkService() throws Exception {
        init(null, "dev", "info");
        // Calling the plugin's onDestroy directly stops the SDK: it reports not initialized and a
        // null session id.
        host.webView.getPluginManager().getPlugin(MCDVHost.SERVICE).onDestroy();
        assertEquals("false", exec("isInitialized").payload);
        assertEquals("null", exec("getSessionId").payload);
    }

    @Test
    public void errorsCarryTheirNameAndMessage() throws Exception {
        // Indexed by enum ordinal, so the order must follow MCDVError.TYPE's declaration and a new
        // type needs a message here.
        String[] messages = {"Json error", "Unknown transceiver id", "TA is empty", "Unknown cordova command", "Api error",
                "Unknown environment value", "Initialization error", "Stop BLE not implemented for android", "Not implemented for android"};
        for (MCDVError.TYPE type : MCDVError.TYPE.values()) {
            assertEquals(type.name(), MCDVError.toJson(type).getString("name"));
            assertEquals(messages[type.ordinal()], MCDVError.toJson(type).getString("message"));
        }
        // An exception's message replaces the type's; an exception without one leaves out
        // "message".
        assertEquals("boom", MCDVError.toJson(MCDVError.TYPE.API_ERROR, new Exception("boom")).getString("message"));
        assertFalse(MCDVError.toJson(MCDVError.TYPE.API_ERROR, new Exception()).has("message"));
        // A detail is joined to the message with " / "; an empty detail leaves the message alone.
        JSONObject withDetail = MCDVError.toJson(new MIBException(MIBException.Name.BLE_CNX_ERROR, "Timeout", "scan"));
        assertEquals("BLE_CNX_ERROR", withDetail.getString("name"));
        assertEquals("Timeout / scan", withDetail.getString("message"));
        assertEquals("Timeout", MCDVError.toJson(new MIBException(MIBException.Name.BLE_CNX_ERROR, "Timeout", "")).getString("message"));
        // Null maps to null, and names outside the time-synchronization mapping, such as
        // NOT_INITIALIZED, pass through unchanged.
        assertNull(MCDVPlugin.remapTimeSynchronizationError(null));
        assertEquals("NOT_INITIALIZED", MCDVPlugin.remapTimeSynchronizationError(new MIBException(MIBException.Name.NOT_INITIALIZED, "x")).getString("name"));
    }

    @Test
    public void helpersTurnNullsIntoEmptyValues() throws Exception {
        // A null list becomes an empty array and a null vehicle an empty object.
        assertEquals("[]", MCDVHelpers.getVehicleJSONArray(null).toString());
        assertEquals("[{}]", MCDVHelpers.getVehicleJSONArray(Collections.singletonList(null)).toString());
        assertEquals("{}", MCDVHelpers.mibVehiclePropertyTable2Json(null).toString());
        assertTrue(MCDVHelpers.cdvArgsIsEmpty(null) && MCDVHelpers.cdvArgsIsEmpty("") && MCDVHelpers.cdvArgsIsEmpty("null"));
        assertFalse(MCDVHelpers.cdvArgsIsEmpty("token"));
        // A null callback context is ignored, whatever the payload type.
        MCDVHelpers.returnPluginResult(null, true, PluginResult.Status.OK, new JSONObject());
        MCDVHelpers.returnPluginResult(null, true, PluginResult.Status.OK, "nowhere");
        host.results.clear();
        MCDVHelpers.returnPluginResult(new CallbackContext("helper", host.webView), false, PluginResult.Status.ERROR);
        // The helper's result waits in the bridge queue until settle reads it into host.results;
        // with no payload it arrives as "{}".
        host.settle();
        assertTrue(host.results.get(0).ok);
        assertEquals("{}", host.results.get(0).payload);
    }

    @Test
    public void listenerPayloadsLeaveOutWhatIsMissing() throws Exception {
        register("setOnVehicleTimeSynchronizationEndedCallback", "setOnBleScanStatusCallback", "setOnTaInstallationEndedCallback", "setOnLogCallback");
        // A second listener on the live plugin; its calls reach the callbacks registered just
        // above.
        MCDVListener listener = new MCDVListener((MCDVPlugin) host.webView.getPluginManager().getPlugin(MCDVHost.SERVICE));
        host.results.clear();
        // No vehicle is given, so the event leaves out "mibVehicle".
        listener.onVehicleTimeSynchronizationEnded(null, MIBVehicleTimeSynchroManager.State.FAILED, new MIBException(MIBException.Name.VEHICLE_TIME_SYNCHRO_TIMEOUT, "late"), true);
        listener.onBleScanStatus(MIBBleManager.MIBBleScanStatus.STOPPED, new MIBException(MIBException.Name.BLE_DISABLED, "off"));
        listener.onTAInstallationEnded(MIBTa.InstallationStatus.FAILED, new MIBException(MIBException.Name.MIB_API_ERROR, "no TA"));
        listener.onLog(MIBLog.Level.ERROR, "tag", "line", new Exception());
        // These listener calls bypass exec, so settle is needed to collect what they queued.
        host.settle();
        JSONObject ended = new JSONObject(events("setOnVehicleTimeSynchronizationEndedCallback").get(0));
        assertFalse(ended.has("mibVehicle"));
        assertEquals("VEHICLE_TIME_SYNCHRO_TIMEOUT", ended.getJSONObject("error").getString("name"));
        assertEquals("BLE_DISABLED", new JSONObject(events("setOnBleScanStatusCallback").get(0)).getJSONObject("error").getString("name"));
        JSONObject installation = new JSONObject(events("setOnTaInstallationEndedCallback").get(0));
        assertEquals("FAILED", installation.getString("status"));
        assertEquals("no TA", installation.getJSONObject("error").getString("message"));
        // The log event carries level, tag and message only; the exception adds nothing to it.
        assertEquals("{\"level\":\"ERROR\",\"tag\":\"tag\",\"message\":\"line\"}", events("setOnLogCallback").get(0));
    }
}
