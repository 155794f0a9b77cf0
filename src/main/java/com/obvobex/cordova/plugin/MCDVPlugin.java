/*
 * Bridges JavaScript calls from a Cordova web view to the vehicle SDK's MIBManager singleton.
 * execute maps each action name to a handler. The handler reads positional arguments from the
 * JSONArray, calls the SDK and answers on the caller's CallbackContext. The set and unset actions
 * instead store or clear long-lived contexts in fields, so that asynchronous events have somewhere
 * to go later. A listener built in initialize with a reference to this plugin is passed to both
 * init overloads. Vehicle lookups and lists use a table that stays null until setMIBVehicleTable
 * is called.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.obvobex.sdk.MIBEnv;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBHelpers;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBRequestGet;
import com.obvobex.sdk.MIBRequestPatch;
import com.obvobex.sdk.MIBRequestPost;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;
import com.obvobex.sdk.MIBVehicleTimeSynchroInblueMock;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCDVPlugin extends CordovaPlugin {

    private static String TAG = "ObvoBexPlugin";

    /**
     * The singleton SDK entry point. It is fetched in initialize and fetched again at the start of
     * every initializeSdk action.
     */
    private MIBManager _mibManager;
    /**
     * Backs every cidpu lookup and both vehicle-list actions. While it is null, the lists come
     * back as empty arrays and lookups report UNKNOWN_VEHICLE.
     */
    private MIBVehicleTable _mibVehicleTable;
    /**
     * Created once per plugin instance and handed to whichever init overload initializeSDK
     * chooses.
     */
    private MIBListener _mibListener;

    /**
     * Package-private so that other code in the same package can install or replace the table.
     * Passing null puts the plugin back into the empty-list, unknown-vehicle behaviour.
     */
    void setMIBVehicleTable(MIBVehicleTable mibVehicleTable) {
        _mibVehicleTable = mibVehicleTable;
    }

    //CALLBACKS
    CallbackContext _onPushReceived;
    /**
     * Each field holds the context from its set action, and the matching unset action sets it back
     * to null. _onInitLibEndedCallback is also overwritten by the initializeSdk and
     * retryInitializeSdk actions. _onInitializeUserEndedCallback receives every initializeUser
     * failure.
     */
    CallbackContext _onInitLibEndedCallback;
    CallbackContext _onInitializeUserEndedCallback;
    CallbackContext _onLogCallback;
    CallbackContext _onTaInstallingCallback;
    CallbackContext _onTaInstallationEndedCallback;
    CallbackContext _onTaReadyCallback;
    CallbackContext _onVehicleUpdatedCallback;
    CallbackContext _onVehicleAddedCallback;
    CallbackContext _onVehicleRemovedCallback;
    CallbackContext _onKeyTimeRangeAvailableCallback;
    CallbackContext _onKeyTimeRangeExpiredCallback;
    CallbackContext _onCommandSentCallback;
    CallbackContext _onCommandProcessedCallback;
    CallbackContext _onCommandReadyToSentCallback;
    CallbackContext _onBleScanStatusCallback;
    CallbackContext _onVehicleTimeSynchronizingCallback;
    CallbackContext _onVehicleTimeSynchronizationEndedCallback;
    CallbackContext _onRefreshKeyCallback;

    /**
     * super.initialize runs before the listener is built, so the inherited cordova and webView
     * fields are in place. The SDK itself is not started here; only the initializeSdk action does
     * that.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.d(TAG, "Initializing Android MIB Plugin");
        _mibManager = MIBManager.getInstance();
        super.initialize(cordova, webView);

        _mibManager = MIBManager.getInstance();
        _mibListener = new MCDVListener(this);
    }


    /**
     * Shuts the SDK service down when Cordova destroys the plugin, with an empty completion
     * because no JavaScript caller is waiting. The close action makes the same call but replies
     * once the completion runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        MIBManager.destroyService(() -> {});
    }


    /**
     * Matches the name exactly and case-sensitively. "warning" gives WARN, but "Warning" or
     * "verbose" logs a warning and falls back to DEBUG, so a misspelt level never blocks
     * initialization.
     */
    private MIBLog.Level getVerbosity(String verbosityName) {
        if (verbosityName.equals("debug")) {
            return MIBLog.Level.DEBUG;
        } else if (verbosityName.equals("info")) {
            return MIBLog.Level.INFO;
        } else if (verbosityName.equals("warning")) {
            return MIBLog.Level.WARN;
        } else if (verbosityName.equals("error")) {
            return MIBLog.Level.ERROR;
        }
        
        Log.w(TAG, "Unknown verbosity value '"+verbosityName+"', use debug");
        return MIBLog.Level.DEBUG;
    }


    /**
     * Always returns true, even for unknown names, so Cordova never treats an action as missing;
     * unknown names get an UNKNOWN_CDV_COMMAND error result instead. Arguments are read by index,
     * so a missing or mistyped one throws JSONException out of execute before the handler runs.
     */
    @Override
    public boolean execute(String functionName, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The arguments of the two init actions carry authentication tokens and are not logged.
        Log.d(TAG, "Execute : " + functionName + " with arguments : " + ("initializeSdk".equals(functionName) || "initializeUser".equals(functionName) ? "<hidden>" : args));

        switch (functionName) {

            case "initializeSdk":
                // Stored before the call because initializeSDK reports every failure on this
                // field, not on a parameter. A later initializeSdk replaces it.
                _onInitLibEndedCallback = callbackContext;
                // Argument layout by index: 0 token, 1 spCode, 2 appPushName, 3 environment name,
                // 4 verbosity name, 5 to 7 the three boolean log flags, and 8 to 11 the remote-log
                // notification icon, channel title, title and message.
                initializeSDK(args.getString(0), args.getString(1), args.getString(2), args.getString(3), getVerbosity(args.getString(4)), args.getBoolean(5), args.getBoolean(6), args.getBoolean(7), args.getString(8), args.getString(9), args.getString(10), args.getString(11));
                break;

            case "close":
                close(callbackContext);
                break;
                
            case "enableMockTimeSynchronization":
                enableMockTimeSynchronization(callbackContext, args.getBoolean(0), args.getBoolean(1), args.getString(2));
                break;

          case "hasSynchronizationAwaited":
                hasSynchronizationAwaited(callbackContext, args.getString(0));
                break;

            case "setRunCommandAfterMandatorySynchronization":
                // Writes straight to the static SDK configuration. getMIBSDKConfiguration reports
                // it back as runCommandAfterMandatorySynchronization.
                MIBManager.Configuration.setRunCommandAfterMandatorySynchronization(args.getBoolean(0));
                break;

            case "retryInitializeSdk":
                // The callback is replaced before retrying, so errors from the retry reach this
                // caller rather than the one that made the first initializeSdk call.
                _onInitLibEndedCallback = callbackContext;
                retryInitializeSDK();
                break;

            case "retryInitLibIfPushIdTimeout":
                retryInitLibIfPushIdTimeout(callbackContext);
                break;

            case "initializeUser":
                initializeUser(callbackContext, args);
                break;

            case "setOnTaInstallingCallback":
                // Registration stores the context without answering it, so it is still pending
                // when a later event needs it. Unset only drops the reference, and a second set
                // simply replaces the earlier context.
                _onTaInstallingCallback = callbackContext;
                break;
            case "unsetOnTaInstallingCallback":
                _onTaInstallingCallback = null;
                break;

            case "setOnInitializeUserEndedCallback":
                _onInitializeUserEndedCallback = callbackContext;
                break;
            case "unsetOnInitializeUserEndedCallback":
                _onInitializeUserEndedCallback = null;
                break;

            case "setOnTaInstallationEndedCallback":
                _onTaInstallationEndedCallback = callbackContext;
                break;
            case "unsetOnTaInstallationEndedCallback":
                _onTaInstallationEndedCallback = null;
                break;

            case "setOnTaReadyCallback":
                _onTaReadyCallback = callbackContext;
                break;
            case "unsetOnTaReadyCallback":
                _onTaReadyCallback = null;
                break;

            case "setOnVehicleUpdatedCallback":
                _onVehicleUpdatedCallback = callbackContext;
                break;
            case "unsetOnVehicleUpdatedCallback":
                _onVehicleUpdatedCallback = null;
                break;

            case "setOnVehicleAddedCallback":
                _onVehicleAddedCallback = callbackContext;
                break;
            case "unsetOnVehicleAddedCallback":
                _onVehicleAddedCallback = null;
                break;

            case "setOnVehicleRemovedCallback":
                _onVehicleRemovedCallback = callbackContext;
                break;
            case "unsetOnVehicleRemovedCallback":
                _onVehicleRemovedCallback = null;
                break;

            case "setOnKeyTimeRangeAvailable":
                _onKeyTimeRangeAvailableCallback = callbackContext;
                break;
            case "unsetOnKeyTimeRangeAvailable":
                _onKeyTimeRangeAvailableCallback = null;
                break;

            case "setOnKeyTimeRangeExpired":
                _onKeyTimeRangeExpiredCallback = callbackContext;
                break;
            case "unsetOnKeyTimeRangeExpired":
                _onKeyTimeRangeExpiredCallback = null;
                break;

            case "setOnCommandSentCallback":
                _onCommandSentCallback = callbackContext;
                break;
            case "unsetOnCommandSentCallback":
                _onCommandSentCallback = null;
                break;

            case "setOnCommandProcessedCallback":
                _onCommandProcessedCallback = callbackContext;
                break;
            case "unsetOnCommandProcessedCallback":
                _onCommandProcessedCallback = null;
                break;

            case "setOnCommandReadyToSentCallback":
                _onCommandReadyToSentCallback = callbackContext;
                break;
            case "unsetOnCommandReadyToSentCallback":
                _onCommandReadyToSentCallback = null;
                break;

            case "setOnBleScanStatusCallback":
                _onBleScanStatusCallback = callbackContext;
                break;
            case "unsetOnBleScanStatusCallback":
                _onBleScanStatusCallback = null;
                break;

            case "setOnPushReceivedCallback":
                _onPushReceived = callbackContext;
                break;
            case "unsetOnPushReceivedCallback":
                _onPushReceived = null;
                break;

            case "setOnLogCallback":
                _onLogCallback = callbackContext;
                break;
            case "unsetOnLogCallback":
                _onLogCallback = null;
                break;

            case "setOnVehicleTimeSynchronizingCallback":
                _onVehicleTimeSynchronizingCallback = callbackContext;
                break;
            case "unsetOnVehicleTimeSynchronizingCallback":
                _onVehicleTimeSynchronizingCallback = null;
                break;

            case "setOnVehicleTimeSynchronizationEndedCallback":
                _onVehicleTimeSynchronizationEndedCallback = callbackContext;
                break;
            case "unsetOnVehicleTimeSynchronizationEndedCallback":
                _onVehicleTimeSynchronizationEndedCallback = null;
                break;

            case "setOnRefreshKeysCallback":
                _onRefreshKeyCallback = callbackContext;
                break;
            case "unsetOnRefreshKeysCallback":
                _onRefreshKeyCallback = null;
                break;

            // Each integer configuration action forwards its value to MIBManager.Configuration and
            // replies OK. The two remote-log delay setters can reply with an error instead.
            case "setCommandVehicleTimeOut":
                setCommandVehicleTimeOut(args.getInt(0), callbackContext);
                break;

            case "setDisableBleScanWhenAppInBackground":
                setDisableBleScanWhenAppInBackground(args.getBoolean(0), callbackContext);
                break;

            case "setCommandVehicleMaxRetry":
                setCommandVehicleMaxRetry(args.getInt(0), callbackContext);
                break;

            case "setDelayWaitForVehicleReady":
                setDelayWaitForVehicleReady(args.getInt(0), callbackContext);
                break;

            case "setTaInstallationTimeOut":
                setTaInstallationTimeOut(args.getInt(0), callbackContext);
                break;

            case "setVehicleOutOfRangeDelay":
                setVehicleOutOfRangeDelay(args.getInt(0), callbackContext);
                break;

            case "setRequestDataVehicleMaxRetry":
                setRequestDataVehicleMaxRetry(args.getInt(0), callbackContext);
                break;

            case "setMaxDelayToRefreshSyncDataCache":
                setMaxDelayToRefreshSyncDataCache(args.getInt(0), callbackContext);
                break;

            case "setDelayRemoteLogForeground":
                setDelayRemoteLogForeground(args.getInt(0), callbackContext);
                break;

            case "setDelayRemoteLogBackground":
                setDelayRemoteLogBackground(args.getInt(0), callbackContext);
                break;

            case "getMIBSDKConfiguration":
                getMIBSDKConfiguration(callbackContext);
                break;

            case "getVehicleInfo":
                // The OK below only acknowledges that sync data was requested. An unknown cidpu is
                // reported separately, on the command-processed callback, through
                // getVehicleByCidpu.
                getVehicleInfo(args.getString(0));
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "getAllVehicles":
                getAllVehicles(callbackContext,false);
                break;

            case "getScannedVehicles":
                getScannedVehicles(callbackContext,false);
                break;

            case "sendLockToVehicle":
                // Same acknowledgement pattern as getVehicleInfo: the outcome of the lock command
                // is not part of this reply.
                sendLockToVehicle(args.getString(0));
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "sendUnlockToVehicle":
                sendUnLockToVehicle(args.getString(0));
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "sendGetAPIRequest":
                sendGetAPIRequest(args.getString(0), args.getInt(1), callbackContext);
                break;

            case "sendPostAPIRequest":
                sendPostAPIRequest(args.getString(0), args.getInt(1), args.getJSONObject(2), callbackContext);
                break;

            case "sendPatchAPIRequest":
                sendPatchAPIRequest(args.getString(0), args.getInt(1), args.getJSONObject(2), callbackContext);
                break;

            case "getVehicleByTransceiverId":
                // The argument is used as a cidpu key into the plugin's vehicle table.
                getVehicleByCidpuCmd(callbackContext, args.getString(0));
                break;

            case "getTAVersion":
                // These getters answer OK with whatever the manager returns at the moment of the
                // call; none of them throws a checked exception here.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getTAVersion());
                break;

            case "getEnvUrl":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getEnvUrl());
                break;

            case "getPlatformId":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getPlatformId());
                break;

            case "getInblueSDKVersion":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, MIBManager.getInblueSDKVersion());
                break;

            case "getMIBSDKVersion":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getMibSDKVersion());
                break;

            case "getSpCode":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getSpCode());
                break;

            case "getUniqueAppOnDeviceId":
                // The only getter that needs an Android Context, which it takes from the
                // activity's base context.
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getUniqueAppOnDeviceId(cordova.getActivity().getBaseContext()));
                break;

            case "getIbAppInstallationId":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getIbAppInstallationId());
                break;

            case "getSessionId":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.getSessionId());
                break;

            case "relaunchApp":
                // The relaunch target is the current activity's class, and OK is sent after the
                // relaunch request has been issued.
                MIBHelpers.relaunchApp(cordova.getActivity().getBaseContext(), cordova.getActivity().getClass());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "exitApp":
                // Finishes the activity, then ends the whole process with exit status 0.
                cordova.getActivity().finish();
                System.exit(0);
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "isTAInstalled":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isTAInstalled());
                break;

            case "isInitialized":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isInitialized());
                break;

            case "refreshKeys":
                _mibManager.refreshKeys();
                break;

            case "reinitializeTA":
                // Like relaunchApp, this passes the current activity's class to the SDK.
                _mibManager.reinitializeTA(cordova.getActivity().getClass());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "isBleScanStarted":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isBleScanStarted());
                break;

            case "isReadyToSendCommand":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isReadyToSendCommand());
                break;

            case "isBLEEnabledOnMobile":
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, _mibManager.isBLEEnabledOnMobile());
                break;

            case "startBleScan":
                startBleScan();
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            case "stopBleScan":
                stopBleScan();
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
                break;

            default:
                Log.d(TAG, "Unknown command");
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.UNKNOWN_CDV_COMMAND));
                break;
        }
        return true;
    }

    /**
     * Searches only the manager's own getAllVehicles().getVehiclesAtProximity(), not
     * _mibVehicleTable. A cidpu missing from that set gets an ERROR result with a plain text
     * message, not an MCDVError JSON object.
     */
    private void hasSynchronizationAwaited(CallbackContext callbackContext, String mibVehicleCidpu) {
        MIBVehicle mibVehicle = _mibManager.getAllVehicles().getVehiclesAtProximity().lookForVehicleWithCidpu(mibVehicleCidpu);
        if (mibVehicle == null) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, "No detected vehicle with cidpu: " + mibVehicleCidpu);
            return;
        }
        boolean hasSynchronizationAwaitedResult = mibVehicle.hasSynchronizationAwaited();
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, hasSynchronizationAwaitedResult);
    }

    /**
     * Translates the JavaScript error name into the mock's enum, then switches the mock on or off.
     * Matching is case-sensitive. NETWORK_OFFLINE becomes MIB_API_CONNECTION_ERROR,
     * NETWORK_TIME_OUT becomes MIB_API_TIMEOUT_ERROR and API_ERROR becomes MIB_API_ERROR. The name
     * is checked even when enabled is false. An unknown name returns an error listing the accepted
     * names and leaves the mock setting untouched.
     */
    private void enableMockTimeSynchronization(CallbackContext callbackContext, boolean enabled, boolean isMIBSDKSynchroForced, String errorName) {
        MIBVehicleTimeSynchroInblueMock.Error error;

        switch (errorName) {
            case "NO_ERROR":
                error = MIBVehicleTimeSynchroInblueMock.Error.NO_ERROR;
                break;

            case "BLE_CNX_ERROR":
                error = MIBVehicleTimeSynchroInblueMock.Error.BLE_CNX_ERROR;
                break;

            case "NETWORK_OFFLINE":
                error = MIBVehicleTimeSynchroInblueMock.Error.MIB_API_CONNECTION_ERROR;
                break;

            case "NETWORK_TIME_OUT":
                error = MIBVehicleTimeSynchroInblueMock.Error.MIB_API_TIMEOUT_ERROR;
                break;

            case "API_ERROR":
                error = MIBVehicleTimeSynchroInblueMock.Error.MIB_API_ERROR;
                break;

            case "VEHICLE_TIME_SYNCHRO_KEY_REMOVED":
                error = MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_KEY_REMOVED;
                break;

            case "VEHICLE_TIME_SYNCHRO_TIMEOUT":
                error = MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_TIMEOUT;
                break;

            case "VEHICLE_TIME_SYNCHRO_ERROR":
                error = MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_ERROR;
                break;

             default:
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR,
                        "Unknown error name '"+errorName+"'. Should be one of these values: NO_ERROR, " +
                                "BLE_CNX_ERROR, NETWORK_OFFLINE, NETWORK_TIME_OUT, API_ERROR, " +
                                "VEHICLE_TIME_SYNCHRO_KEY_REMOVED, VEHICLE_TIME_SYNCHRO_TIMEOUT, VEHICLE_TIME_SYNCHRO_ERROR");
                return;
        }

        _mibManager.enableMockTimeSynchronization(enabled, isMIBSDKSynchroForced, error);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    /**
     * Builds a {name, message} object for a time-synchronization error; null in gives null out.
     * Names equal the enum constant except MIB_API_CONNECTION_ERROR, which becomes
     * MIB_API_NETWORK_ERROR. Unlisted constants fall through to their enum name. The output names
     * differ from the mock's input names: a mocked NETWORK_OFFLINE, held as
     * MIB_API_CONNECTION_ERROR, would be named MIB_API_NETWORK_ERROR here.
     */
    static JSONObject remapTimeSynchronizationError(MIBException error) {
        if (error == null) {
            return null;
        }

        String errorName;

        switch (error.getName()) {
            case NO_ERROR:
                errorName = "NO_ERROR";
                break;

            case BLE_CNX_ERROR:
                errorName = "BLE_CNX_ERROR";
                break;

            case MIB_API_ERROR:
                errorName = "MIB_API_ERROR";
                break;

            case MIB_API_CONNECTION_ERROR:
                errorName = "MIB_API_NETWORK_ERROR";
                break;

            case MIB_API_TIMEOUT_ERROR:
                errorName = "MIB_API_TIMEOUT_ERROR";
                break;

            case VEHICLE_TIME_SYNCHRO_KEY_REMOVED:
                errorName = "VEHICLE_TIME_SYNCHRO_KEY_REMOVED";
                break;

            case VEHICLE_TIME_SYNCHRO_TIMEOUT:
                errorName = "VEHICLE_TIME_SYNCHRO_TIMEOUT";
                break;

            case VEHICLE_TIME_SYNCHRO_ERROR:
                errorName = "VEHICLE_TIME_SYNCHRO_ERROR";
                break;

            default:
                errorName = error.getName().name();
        }

        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("name",  errorName);
            errorJson.put("message", error.getMessage());
        } catch (JSONException je) {
            Log.e(TAG, "remapTimeSynchronizationError", je);
        }

        return errorJson;
    }

    /**
     * Replies OK only from destroyService's completion Runnable, so the caller's reply follows
     * shutdown. If that Runnable never runs, no reply is sent.
     */
    private void close(final CallbackContext callbackContext) {
        MIBManager.destroyService(new Runnable() {
            @Override
            public void run() {
                    MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
            }
        });
    }


    // INITIALIZE SDK
    private void initializeSDK(String token, String spCode, String appPushName, String envString, MIBLog.Level verbosity, Boolean enableRemoteLog, Boolean isMIBLogFileEnabled, Boolean enableRemoteLogBackground, String remoteLogNotificationIconName, String remoteLogNotificationChannelTitle, String remoteLogNotificationTitle, String remoteLogNotificationMessage) {

        // Every failure, including an unknown environment, goes to _onInitLibEndedCallback with
        // the second flag set to true. On success nothing is sent from this method. The parameters
        // are only logged and forwarded, except the token, whose value is hidden in the log.
        Log.d(TAG, "initializeSDK");
        Log.d(TAG, "token : " + (token == null ? "null" : "<hidden>"));
        Log.d(TAG, "spCode : " + spCode);
        Log.d(TAG, "appPushName : " + appPushName);
        Log.d(TAG, "environmentCode : " + envString);
        Log.d(TAG, "verbosity : " + verbosity.name());
        Log.d(TAG, "enableRemoteLog : " + enableRemoteLog);
        Log.d(TAG, "isMIBLogFileEnabled : " + isMIBLogFileEnabled);
        Log.d(TAG, "enableRemoteLogBackground : " + enableRemoteLogBackground);
        Log.d(TAG, "remoteLogNotificationIconName : " + remoteLogNotificationIconName);
        Log.d(TAG, "remoteLogNotificationChannelTitle : " + remoteLogNotificationChannelTitle);
        Log.d(TAG, "remoteLogNotificationTitle : " + remoteLogNotificationTitle);
        Log.d(TAG, "remoteLogNotificationMessage : " + remoteLogNotificationMessage);

        _mibManager = MIBManager.getInstance();

        try {
            MIBEnv.MIBEnvironment environmentCode;

            // Upper-casing makes the match case-insensitive, so "preprod" and "PreProd" both
            // select preprod. An unlisted value such as "staging" fails with UNKNOWN_ENV before
            // any init call.
            switch (envString.toUpperCase()) {
                case "PROD":
                    environmentCode = MIBEnv.MIBEnvironment.prod;
                    break;
                case "INTEG":
                    environmentCode = MIBEnv.MIBEnvironment.integ;
                    break;
                case "DEV":
                    environmentCode = MIBEnv.MIBEnvironment.dev;
                    break;
                case "DEMO":
                    environmentCode = MIBEnv.MIBEnvironment.demo;
                    break;
                case "PREPROD":
                    environmentCode = MIBEnv.MIBEnvironment.preprod;
                    break;
                case "TEST":
                    environmentCode = MIBEnv.MIBEnvironment.test;
                    break;
                case "MIB_INTERNAL":
                    environmentCode = MIBEnv.MIBEnvironment.mib_internal;
                    break;
                case "UNDEFINED":
                    environmentCode = MIBEnv.MIBEnvironment.undefined;
                    break;
                default:
                    MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.UNKNOWN_ENV));
                    return;
            }

            // A usable token selects the token-based overload. null, an empty string or the
            // literal text "null" select the overload that takes spCode and appPushName, which
            // ignores the token.
            if (token != null && !"".equals(token) && !"null".equals(token)) {
                _mibManager.init(_mibListener, cordova.getActivity().getBaseContext(), token, environmentCode, verbosity, enableRemoteLog, isMIBLogFileEnabled, enableRemoteLogBackground, remoteLogNotificationIconName, remoteLogNotificationChannelTitle, remoteLogNotificationTitle, remoteLogNotificationMessage);
            } else {
                _mibManager.init(_mibListener, cordova.getActivity().getBaseContext(), spCode, appPushName, environmentCode, verbosity, isMIBLogFileEnabled, enableRemoteLog, enableRemoteLogBackground, remoteLogNotificationIconName, remoteLogNotificationChannelTitle, remoteLogNotificationTitle, remoteLogNotificationMessage);
            }

        } catch (MIBException mibe) {
            // SDK exceptions keep their own JSON form, while any other exception, such as a
            // runtime error from init, is wrapped as INIT_ERROR.
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(mibe));
        } catch (Exception e) {
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.INIT_ERROR, e));
        }
    }


    // RETRY INITIALIZE SDK
    private void retryInitializeSDK() {
        // Failure handling mirrors initializeSDK: a MIBException keeps its JSON and anything else
        // becomes INIT_ERROR, both sent on _onInitLibEndedCallback.
        Log.d(TAG, "retryInitializeSDK");

        try {
            _mibManager.retryInit();
        } catch (MIBException mibe) {
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(mibe));
        } catch (Exception e) {
            MCDVHelpers.returnPluginResult(_onInitLibEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.INIT_ERROR, e));
        }
    }

    /**
     * Argument layout by index: 0 user token, 1 user ids object, 2 user info object, 3 origin, 4
     * isRunning, 5 skip-identification flag, 6 timeout in seconds. Index 6 is read before the
     * branch, so it must be present even without a token. Any failure, from JSON or the SDK, is
     * logged and reported on _onInitializeUserEndedCallback.
     */
    void initializeUser(final CallbackContext callbackContext, JSONArray args) {
        try {
            final String userToken = args.getString(0);
            final String origin = args.getString(3);
            final boolean isRunning = args.getBoolean(4);

            final int timeoutSecond = args.getInt(6);

            // Without a usable token, only origin and isRunning go to the SDK, and indexes 1, 2
            // and 5 are never read, so they may be absent.
            if (userToken == null || "".equals(userToken) || "null".equals(userToken)) {
                _mibManager.initializeUser(origin, isRunning);
            } else {
                JSONObject userIdsJSON = args.getJSONObject(1);
                JSONObject userInfoJSON = args.getJSONObject(2);
                boolean skipAskSPToIdentifyUser = args.getBoolean(5);

                // Every userIds value is read with getString, so non-string JSON values are
                // converted to their string form; a JSON null value becomes the text "null".
                Map<String, String> userIds = new Hashtable<>();
                Iterator<String> iteratorUserIds = userIdsJSON.keys();
                String key;

                while (iteratorUserIds.hasNext()) {
                    key = iteratorUserIds.next();
                    userIds.put(key, userIdsJSON.getString(key));
                }

                _mibManager.initializeUser(userToken, userIds, userInfoJSON, origin, isRunning, skipAskSPToIdentifyUser, timeoutSecond);
            }
        } catch (Exception e) {
            Log.e(TAG, "initializeUser error", e);
            MCDVHelpers.returnPluginResult(_onInitializeUserEndedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.INIT_ERROR, e));
        }
    }

    void retryInitLibIfPushIdTimeout(final CallbackContext callbackContext) {
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.NOT_IMPLEMENTED, null));
    }


    private void getVehicleByCidpuCmd(final CallbackContext callbackContext, String vehicleCidpu) {
        // Unlike getVehicleByCidpu, this reports an unknown vehicle as status ERROR on the
        // caller's own callback and releases it; before the listener has set the vehicle table,
        // every vehicle is unknown.
        MIBVehicle vehicle = _mibVehicleTable == null ? null : _mibVehicleTable.lookForVehicleWithCidpu(vehicleCidpu);

        if(vehicle != null) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, vehicle.toJSON());
        } else {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.UNKNOWN_VEHICLE));
        }
    }

    // GET VEHICLE BY CIDPU
    private MIBVehicle getVehicleByCidpu(final CallbackContext callbackContext, String vehicleCidpu) {
        // For an unknown cidpu, this answers the given callback with status OK and an {"error":
        // UNKNOWN_VEHICLE} object, passing true as the second flag, and returns null. Callers must
        // stop on null, as the lock, unlock and info methods do. A JSON failure while building
        // that object is only logged.
        MIBVehicle vehicle = _mibVehicleTable == null ? null : _mibVehicleTable.lookForVehicleWithCidpu(vehicleCidpu);
        JSONObject error;

        if (vehicle == null) {
            try {
                error = new JSONObject();
                error.put("error", MCDVError.toJson(MCDVError.TYPE.UNKNOWN_VEHICLE));
                MCDVHelpers.returnPluginResult(callbackContext, true, PluginResult.Status.OK, error);
            } catch (JSONException je) {
                Log.e(TAG, "getVehicleByCidpu: Json error", je);
            }
            return null;
        }

        return vehicle;
    }

    /**
     * Serialises every vehicle in the table through MCDVHelpers. Without a table it still answers
     * OK with an empty array, so JavaScript sees no error before a table exists.
     */
    private void getAllVehicles(CallbackContext callbackContext, boolean keepCallback) {
        Log.d(TAG, "getAllVehicles");

        if (_mibVehicleTable == null) {
            MCDVHelpers.returnPluginResult(callbackContext, keepCallback, PluginResult.Status.OK, new JSONArray());
            return;
        }

        JSONArray vehiclesArray = MCDVHelpers.getVehicleJSONArray(_mibVehicleTable.getValues());
        MCDVHelpers.returnPluginResult(callbackContext, keepCallback, PluginResult.Status.OK, vehiclesArray);
    }

    /**
     * Same contract as getAllVehicles, but it serialises only the table's getVehiclesAtProximity()
     * subset.
     */
    private void getScannedVehicles(CallbackContext callbackContext, boolean keepCallback) {
        Log.d(TAG, "getScannedVehicles");

        if (_mibVehicleTable == null) {
            MCDVHelpers.returnPluginResult(callbackContext, keepCallback, PluginResult.Status.OK, new JSONArray());
            return;
        }

        JSONArray vehiclesArray = MCDVHelpers.getVehicleJSONArray(_mibVehicleTable.getVehiclesAtProximity().getValues());
        MCDVHelpers.returnPluginResult(callbackContext, keepCallback, PluginResult.Status.OK, vehiclesArray);
    }


    /**
     * Lookup failures go to _onCommandProcessedCallback, not to the action's caller, which execute
     * answers OK regardless.
     */
    private void sendLockToVehicle(String vehicleCidpu) {
        Log.d(TAG, "sendLockToVehicle");

        MIBVehicle vehicle = getVehicleByCidpu(_onCommandProcessedCallback, vehicleCidpu);

        if (vehicle == null) {
            return;
        }

        vehicle.lock();
    }

    private void sendUnLockToVehicle(String vehicleCidpu) {
        Log.d(TAG, "sendUnLockToVehicle");

        MIBVehicle vehicle = getVehicleByCidpu(_onCommandProcessedCallback, vehicleCidpu);

        if (vehicle == null) {
            return;
        }

        vehicle.unlock();
    }

    /**
     * Any result of requestSyncData is not used here, and this method returns no vehicle data
     * itself.
     */
    private void getVehicleInfo(String vehicleCidpu) {
        Log.d(TAG, "getVehicleInfo");

        MIBVehicle vehicle = getVehicleByCidpu(_onCommandProcessedCallback, vehicleCidpu);

        if (vehicle == null) {
            return;
        }

        vehicle.requestSyncData();
    }

    /**
     * Answers the caller's context once from the request callbacks: OK with the response JSON, or
     * ERROR with the exception's JSON. Unlike POST and PATCH, it builds the PluginResult directly
     * instead of going through MCDVHelpers. maxRetry is forwarded to launch unchanged.
     */
    private void sendGetAPIRequest(String requestPath, int maxRetry, final CallbackContext callbackContext) {
        Log.d(TAG, "sendGetApiRequest");

        new MIBRequestGet(cordova.getActivity().getBaseContext(), requestPath) {
            @Override
            protected void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                callbackContext.sendPluginResult(result);
            }

            @Override
            protected void onErrorResponse(MIBException mibe) {
                Log.e(TAG, "request error : " + mibe.toJSON(), mibe);
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, mibe.toJSON());
                callbackContext.sendPluginResult(result);
            }

        }.launch(maxRetry, 0);
    }

    /**
     * Same reply contract as sendGetAPIRequest. The JSON body is passed to launch ahead of the
     * retry count.
     */
    private void sendPostAPIRequest(String requestPath, int maxRetry, JSONObject body, final CallbackContext callbackContext) {
        Log.d(TAG, "sendPostApiRequest: " + requestPath);

        new MIBRequestPost(cordova.getActivity().getBaseContext(), requestPath) {
            @Override
            protected void onResponse(JSONObject response) {
                Log.d(TAG, "received data: " + response.toString());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, response);
            }

            @Override
            protected void onErrorResponse(MIBException mibe) {
                Log.e(TAG, "request error: " + mibe.getMessage(), mibe);
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, mibe.toJSON());
            }

        }.launch(body, maxRetry, 0);
    }

    /**
     * Matches the POST variant except for the request type and the debug-level error log without a
     * stack trace.
     */
    private void sendPatchAPIRequest(String requestPath, int maxRetry, JSONObject body, final CallbackContext callbackContext) {
        Log.d(TAG, "sendPatchApiRequest: " + requestPath);

        new MIBRequestPatch(cordova.getActivity().getBaseContext(), requestPath) {
            @Override
            protected void onResponse(JSONObject response) {
                Log.d(TAG, "received data: " + response.toString());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, response);
            }

            @Override
            protected void onErrorResponse(MIBException mibe) {
                Log.d(TAG, "request error: " + mibe.getMessage());
                MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, mibe.toJSON());
            }

        }.launch(body, maxRetry, 0);
    }

    /**
     * Writes a static value on MIBManager.Configuration, which getMIBSDKConfiguration later reads
     * back. No range check is made here, so zero or negative values reach the SDK as given.
     */
    private void setCommandVehicleTimeOut(int commandVehicleTimeOut, final CallbackContext callbackContext) {
        MIBManager.Configuration.setCommandVehicleTimeOut(commandVehicleTimeOut);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setDisableBleScanWhenAppInBackground(boolean disableBleScanWhenAppInBackground, final CallbackContext callbackContext) {
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.NOT_IMPLEMENTED, null));
    }

    private void setCommandVehicleMaxRetry(int commandVehicleMaxRetry, final CallbackContext callbackContext) {
        MIBManager.Configuration.setCommandVehicleMaxRetry(commandVehicleMaxRetry);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setDelayWaitForVehicleReady(int delayWaitForVehicleReady, final CallbackContext callbackContext) {
        MIBManager.Configuration.setDelayWaitForVehicleReady(delayWaitForVehicleReady);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setTaInstallationTimeOut(int taInstallationTimeOut, final CallbackContext callbackContext) {
        MIBManager.Configuration.setTaInstallationTimeOut(taInstallationTimeOut);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setVehicleOutOfRangeDelay(int vehicleOutOfRangeDelay, final CallbackContext callbackContext) {
        MIBManager.Configuration.setVehicleOutOfRangeDelay(vehicleOutOfRangeDelay);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setRequestDataVehicleMaxRetry(int requestDataVehicleMaxRetry, final CallbackContext callbackContext) {
        MIBManager.Configuration.setRequestDataVehicleMaxRetry(requestDataVehicleMaxRetry);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setMaxDelayToRefreshSyncDataCache(int maxDelayToRefreshSyncDataCache, final CallbackContext callbackContext) {
        MIBManager.Configuration.setMaxDelayToRefreshSyncDataCache(maxDelayToRefreshSyncDataCache);
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    /**
     * Unlike the plain setters, the SDK may reject this value with a MIBException. The caller then
     * gets that exception's JSON and no OK reply.
     */
    private void setDelayRemoteLogForeground(int delayRemoteLogForeground, final CallbackContext callbackContext) {
        try {
            MIBManager.Configuration.setDelayRemoteLogForeground(delayRemoteLogForeground);
        } catch (MIBException mibe) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, mibe.toJSON());
            return;
        }
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    private void setDelayRemoteLogBackground(int delayRemoteLogBackground, final CallbackContext callbackContext) {
        try {
            MIBManager.Configuration.setDelayRemoteLogBackground(delayRemoteLogBackground);
        } catch (MIBException mibe) {
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, mibe.toJSON());
            return;
        }
        MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK);
    }

    /**
     * Collects the current static configuration into one JSON object. Key names mostly match the
     * setters, but the request-data retry count appears as commandRequestDataVehicleMaxRetry,
     * whereas its action is setRequestDataVehicleMaxRetry. A JSON failure yields a JSON_ERROR
     * result.
     */
    private void getMIBSDKConfiguration(final CallbackContext callbackContext) {
        JSONObject configuration = new JSONObject();
        try {
            configuration.put("commandVehicleTimeOut", MIBManager.Configuration.getCommandVehicleTimeOut());
            configuration.put("commandVehicleMaxRetry", MIBManager.Configuration.getCommandVehicleMaxRetry());
            configuration.put("commandRequestDataVehicleMaxRetry", MIBManager.Configuration.getRequestDataVehicleMaxRetry());
            configuration.put("delayWaitForVehicleReady", MIBManager.Configuration.getDelayWaitForVehicleReady());
            configuration.put("taInstallationTimeOut", MIBManager.Configuration.getTaInstallationTimeOut());
            configuration.put("vehicleOutOfRangeDelay", MIBManager.Configuration.getVehicleOutOfRangeDelay());
            configuration.put("maxDelayToRefreshSyncDataCache", MIBManager.Configuration.getMaxDelayToRefreshSyncDataCache());
            configuration.put("delayRemoteLogForeground", MIBManager.Configuration.getDelayRemoteLogForeground());
            configuration.put("delayRemoteLogBackground", MIBManager.Configuration.getDelayRemoteLogBackground());
            configuration.put("runCommandAfterMandatorySynchronization", MIBManager.Configuration.getRunCommandAfterMandatorySynchronization());
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.OK, configuration);
        } catch (JSONException e) {
            Log.e(TAG, ":getMIBSDKConfiguration json error", e);
            MCDVHelpers.returnPluginResult(callbackContext, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
        }
    }

    /**
     * The SDK error is logged and not rethrown, so execute sends its OK whether or not the scan
     * started. isBleScanStarted reports the actual state.
     */
    private void startBleScan() {
        try {
            _mibManager.startBleScan();
        } catch (MIBException e) {
            Log.e(TAG, "startBleScan: MIB error", e);
        }
    }

    /**
     * Handles errors like startBleScan: an SDK failure is logged and the caller still receives OK.
     */
    private void stopBleScan() {
        try {
            _mibManager.stopBleScan();
        } catch (MIBException e) {
            Log.e(TAG, "stopBleScan: MIB error", e);
        }
    }
}
