/*
 * Stand-in for the MIB SDK, which no registry serves: its entry point. It keeps its state in memory
 * and its ids in the context's SharedPreferences, calls the MIB API at the URL that the system
 * property mib.api.url.<environment>, or else mib.api.url, gives, and sends its events to the
 * MIBListener given to init, on the main thread. The phone's BLE radio is a plain stand-in: while
 * the scan runs, every vehicle with a current key is at proximity.
 */
package com.obvobex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIBManager {

    private static final String TAG = "MIBManager";
    private static final String VERSION = "1.0.0-standin";
    private static final MIBManager instance = new MIBManager();

    private interface Init {
        void run() throws MIBException;
    }

    private Init lastInit;
    private MIBListener listener;
    private Context context;
    private MIBEnv.MIBEnvironment environment;
    private String spCode;
    private MIBLog.Level verbosity;
    private String sessionId;
    private String installationId;
    private boolean initialized;
    private String userId;
    private MIBVehicleTable vehicles = new MIBVehicleTable();
    private boolean scanning;
    private boolean readyToSendCommand;
    MIBVehicleTimeSynchroInblueMock timeSynchroMock;

    public static MIBManager getInstance() {
        return instance;
    }

    /** Stops any scan, drops the state and the listener, then runs onDestroyed. */
    public static void destroyService(Runnable onDestroyed) {
        MIBLog.log(MIBLog.Level.INFO, TAG, "destroyService", null);
        instance.scanning = instance.readyToSendCommand = instance.initialized = false;
        instance.lastInit = null;
        instance.listener = null;
        instance.context = null;
        instance.environment = null;
        instance.spCode = instance.sessionId = instance.installationId = instance.userId = null;
        instance.verbosity = null;
        instance.vehicles = new MIBVehicleTable();
        instance.timeSynchroMock = null;
        onDestroyed.run();
    }

    public void init(MIBListener listener, Context context, String token, MIBEnv.MIBEnvironment environment, MIBLog.Level verbosity, boolean enableRemoteLog, boolean isMIBLogFileEnabled, boolean enableRemoteLogBackground, String remoteLogNotificationIconName, String remoteLogNotificationChannelTitle, String remoteLogNotificationTitle, String remoteLogNotificationMessage) throws MIBException {
        lastInit = () -> init(listener, context, token, environment, verbosity, enableRemoteLog, isMIBLogFileEnabled, enableRemoteLogBackground, remoteLogNotificationIconName, remoteLogNotificationChannelTitle, remoteLogNotificationTitle, remoteLogNotificationMessage);
        start(listener, context, null, environment, verbosity);
    }

    public void init(MIBListener listener, Context context, String spCode, String appPushName, MIBEnv.MIBEnvironment environment, MIBLog.Level verbosity, boolean isMIBLogFileEnabled, boolean enableRemoteLog, boolean enableRemoteLogBackground, String remoteLogNotificationIconName, String remoteLogNotificationChannelTitle, String remoteLogNotificationTitle, String remoteLogNotificationMessage) throws MIBException {
        lastInit = () -> init(listener, context, spCode, appPushName, environment, verbosity, isMIBLogFileEnabled, enableRemoteLog, enableRemoteLogBackground, remoteLogNotificationIconName, remoteLogNotificationChannelTitle, remoteLogNotificationTitle, remoteLogNotificationMessage);
        if (spCode == null || spCode.isEmpty() || appPushName == null || appPushName.isEmpty()) {
            throw new MIBException(MIBException.Name.INVALID_PARAMETER, "spCode and appPushName are required");
        }
        start(listener, context, spCode, environment, verbosity);
    }

    private void start(MIBListener listener, Context context, String spCode, MIBEnv.MIBEnvironment environment, MIBLog.Level verbosity) throws MIBException {
        if (context == null) {
            throw new MIBException(MIBException.Name.INVALID_PARAMETER, "A context is required");
        }
        this.listener = listener;
        this.context = context;
        this.spCode = spCode;
        this.environment = environment;
        this.verbosity = verbosity;
        sessionId = UUID.randomUUID().toString();
        installationId = getId(context, "installationId");
        getUniqueAppOnDeviceId(context);
        MIBLog.log(MIBLog.Level.INFO, TAG, "init in " + environment + ", session " + sessionId, null);
        if (!isTAInstalled()) {
            installTA();
        }
        send(l -> {
            initialized = true;
            l.onInitLibEnded(null);
        });
    }

    /** Repeats the last init. */
    public void retryInit() throws MIBException {
        if (lastInit == null) {
            throw new MIBException(MIBException.Name.NOT_INITIALIZED, "No init to retry");
        }
        lastInit.run();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Sends the event to the listener on the main thread, unless the service is destroyed by then. */
    void send(Consumer<MIBListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                event.accept(listener);
            }
        });
    }

    void log(MIBLog.Level level, String tag, String message, Throwable throwable) {
        if (verbosity != null && level.compareTo(verbosity) >= 0) {
            send(l -> l.onLog(level, tag, message, throwable));
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mib_sdk", Context.MODE_PRIVATE);
    }

    /** The id kept under key, made the first time. */
    private static String getId(Context context, String key) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).apply();
        }
        return id;
    }

    public String getUniqueAppOnDeviceId(Context context) {
        return getId(context, "uniqueAppOnDeviceId");
    }

    public String getIbAppInstallationId() {
        return installationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSpCode() {
        return spCode;
    }

    public String getEnvUrl() {
        return environment == null ? null : System.getProperty("mib.api.url." + environment, System.getProperty("mib.api.url"));
    }

    public String getPlatformId() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getMibSDKVersion() {
        return VERSION;
    }

    public static String getInblueSDKVersion() {
        return "inblue-" + VERSION;
    }

    public String getTAVersion() {
        return context == null ? null : preferences(context).getString("taVersion", null);
    }

    public boolean isTAInstalled() {
        return getTAVersion() != null;
    }

    public void reinitializeTA(Class<?> activityClass) {
        MIBLog.log(MIBLog.Level.INFO, TAG, "reinitializeTA", null);
        installTA();
    }

    private void installTA() {
        for (int percentage = 25; percentage <= 100; percentage += 25) {
            int sent = percentage;
            send(l -> l.onTAInstalling(sent));
        }
        send(l -> {
            preferences(context).edit().putString("taVersion", "ta-" + VERSION).apply();
            l.onTAInstallationEnded(MIBTa.InstallationStatus.SUCCESS, null);
            l.onTAReady();
        });
    }

    /** An anonymous user: the SDK makes the id. */
    public void initializeUser(String origin, boolean isRunning) {
        userId = UUID.randomUUID().toString();
        String id = userId;
        MIBLog.log(MIBLog.Level.INFO, TAG, "anonymous user " + id + " from " + origin, null);
        send(l -> l.onInitializeUserEnded(id, null));
    }

    /** An identified user: the MIB API registers it and gives its id. */
    public void initializeUser(String userToken, Map<String, String> userIds, JSONObject userInfo, String origin, boolean isRunning, boolean skipAskSPToIdentifyUser, int timeoutSecond) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", userToken).put("userIds", new JSONObject(userIds)).put("userInfo", userInfo).put("origin", origin);
        } catch (JSONException e) {
            send(l -> l.onInitializeUserEnded(null, new MIBException(MIBException.Name.INVALID_PARAMETER, "Bad user data", e.getMessage())));
            return;
        }
        new MIBRequestPost(context, "/users") {
            @Override
            protected void onResponse(JSONObject response) {
                userId = response.optString("id", null);
                String id = userId;
                MIBLog.log(MIBLog.Level.INFO, TAG, "user " + id, null);
                send(l -> l.onInitializeUserEnded(id, id == null ? new MIBException(MIBException.Name.MIB_API_ERROR, "No user id in the answer") : null));
            }

            @Override
            protected void onErrorResponse(MIBException mibe) {
                send(l -> l.onInitializeUserEnded(null, mibe));
            }
        }.launch(body, 0, timeoutSecond);
    }

    /** Fetches the user's keys and makes the vehicle table follow them. */
    public void refreshKeys() {
        if (userId == null) {
            send(l -> l.onRefreshKeys(MIBTa.KeyRetryStatus.FAILED, null, null, null, new MIBException(MIBException.Name.NOT_INITIALIZED, "No user")));
            return;
        }
        MIBLog.log(MIBLog.Level.INFO, TAG, "refreshKeys", null);
        new MIBRequestGet(context, "/users/" + userId + "/keys") {
            @Override
            protected void onResponse(JSONObject response) {
                try {
                    takeKeys(response.getJSONArray("keys"));
                } catch (JSONException | RuntimeException e) {
                    onErrorResponse(new MIBException(MIBException.Name.MIB_API_ERROR, "Bad keys", e.getMessage()));
                }
            }

            @Override
            protected void onErrorResponse(MIBException mibe) {
                send(l -> l.onRefreshKeys(MIBTa.KeyRetryStatus.FAILED, null, null, null, mibe));
            }
        }.launch(0, 0);
    }

    private void takeKeys(JSONArray keys) throws JSONException {
        ArrayList<MIBKey> received = new ArrayList<>();
        ArrayList<MIBKey> awaited = new ArrayList<>();
        ArrayList<MIBKey> expired = new ArrayList<>();
        Set<String> kept = new HashSet<>();
        for (int i = 0; i < keys.length(); i++) {
            MIBKey key = new MIBKey(keys.getJSONObject(i));
            (key.isCurrent() ? received : key.isAwaited() ? awaited : expired).add(key);
            kept.add(key.getTransceiverID());
            MIBVehicle vehicle = vehicles.get(key.getTransceiverID());
            MIBKey old = vehicle == null ? null : vehicle.getMibKey();
            if (vehicle == null) {
                MIBVehicle added = vehicle = new MIBVehicle(key);
                vehicles.put(key.getTransceiverID(), added);
                send(l -> l.onVehicleAdded(added, vehicles));
            }
            vehicle.setMibKey(key);
            MIBVehicle changed = vehicle;
            if (key.isCurrent() && (old == null || !old.isCurrent())) {
                send(l -> l.onKeyTimeRangeAvailable(changed));
            } else if (key.isExpired() && (old == null || !old.isExpired())) {
                send(l -> l.onKeyTimeRangeExpired(changed));
            }
        }
        for (MIBVehicle vehicle : vehicles.getValues()) {
            if (!kept.contains(vehicle.getMibKey().getTransceiverID())) {
                vehicles.remove(vehicle.getMibKey().getTransceiverID());
                send(l -> l.onVehicleRemoved(vehicle, vehicles));
            }
        }
        send(l -> l.onRefreshKeys(MIBTa.KeyRetryStatus.SUCCESS, received, awaited, expired, null));
        updateProximity();
    }

    public MIBVehicleTable getAllVehicles() {
        return vehicles;
    }

    public boolean isBLEEnabledOnMobile() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startBleScan() throws MIBException {
        switchScan(true);
    }

    public void stopBleScan() throws MIBException {
        switchScan(false);
    }

    private void switchScan(boolean on) throws MIBException {
        if (!initialized) {
            throw new MIBException(MIBException.Name.NOT_INITIALIZED, "The SDK is not initialized");
        }
        if (!isBLEEnabledOnMobile()) {
            throw new MIBException(MIBException.Name.BLE_DISABLED, "Bluetooth is off");
        }
        scanning = on;
        MIBLog.log(MIBLog.Level.INFO, TAG, "BLE scan " + (on ? "started" : "stopped"), null);
        send(l -> l.onBleScanStatus(on ? MIBBleManager.MIBBleScanStatus.STARTED : MIBBleManager.MIBBleScanStatus.STOPPED, null));
        updateProximity();
    }

    public boolean isBleScanStarted() {
        return scanning;
    }

    public boolean isReadyToSendCommand() {
        return readyToSendCommand;
    }

    /** The radio stand-in: while the scan runs, every vehicle with a current key is at proximity. */
    private void updateProximity() {
        for (MIBVehicle vehicle : vehicles.values()) {
            MIBVehiclePropertyTable proximity = new MIBVehiclePropertyTable();
            proximity.put(MIBVehicle.Property.AT_PROXIMITY, scanning && vehicle.getMibKey().isCurrent());
            vehicle.update(proximity);
        }
        boolean ready = !vehicles.getVehiclesAtProximity().isEmpty();
        if (ready && !readyToSendCommand) {
            send(MIBListener::onReadyToSendCommand);
        }
        readyToSendCommand = ready;
    }

    public void enableMockTimeSynchronization(boolean enabled, boolean isMIBSDKSynchroForced, MIBVehicleTimeSynchroInblueMock.Error error) {
        timeSynchroMock = enabled ? new MIBVehicleTimeSynchroInblueMock(isMIBSDKSynchroForced, error) : null;
        for (MIBVehicle vehicle : vehicles.values()) {
            vehicle.timeSynchronized = false;
        }
    }

    /** The SDK's settings: each getter gives what its setter stored, or the default. */
    public static class Configuration {

        private static int commandVehicleTimeOut = 10;
        private static int commandVehicleMaxRetry = 3;
        private static int delayWaitForVehicleReady = 5;
        private static int taInstallationTimeOut = 60;
        private static int vehicleOutOfRangeDelay = 10;
        private static int requestDataVehicleMaxRetry = 3;
        private static int maxDelayToRefreshSyncDataCache = 60;
        private static int delayRemoteLogForeground = 60;
        private static int delayRemoteLogBackground = 300;
        private static boolean runCommandAfterMandatorySynchronization;

        public static void setCommandVehicleTimeOut(int value) {
            commandVehicleTimeOut = value;
        }

        public static int getCommandVehicleTimeOut() {
            return commandVehicleTimeOut;
        }

        public static void setCommandVehicleMaxRetry(int value) {
            commandVehicleMaxRetry = value;
        }

        public static int getCommandVehicleMaxRetry() {
            return commandVehicleMaxRetry;
        }

        public static void setDelayWaitForVehicleReady(int value) {
            delayWaitForVehicleReady = value;
        }

        public static int getDelayWaitForVehicleReady() {
            return delayWaitForVehicleReady;
        }

        public static void setTaInstallationTimeOut(int value) {
            taInstallationTimeOut = value;
        }

        public static int getTaInstallationTimeOut() {
            return taInstallationTimeOut;
        }

        public static void setVehicleOutOfRangeDelay(int value) {
            vehicleOutOfRangeDelay = value;
        }

        public static int getVehicleOutOfRangeDelay() {
            return vehicleOutOfRangeDelay;
        }

        public static void setRequestDataVehicleMaxRetry(int value) {
            requestDataVehicleMaxRetry = value;
        }

        public static int getRequestDataVehicleMaxRetry() {
            return requestDataVehicleMaxRetry;
        }

        public static void setMaxDelayToRefreshSyncDataCache(int value) {
            maxDelayToRefreshSyncDataCache = value;
        }

        public static int getMaxDelayToRefreshSyncDataCache() {
            return maxDelayToRefreshSyncDataCache;
        }

        public static void setDelayRemoteLogForeground(int value) throws MIBException {
            delayRemoteLogForeground = checkDelay(value);
        }

        public static int getDelayRemoteLogForeground() {
            return delayRemoteLogForeground;
        }

        public static void setDelayRemoteLogBackground(int value) throws MIBException {
            delayRemoteLogBackground = checkDelay(value);
        }

        public static int getDelayRemoteLogBackground() {
            return delayRemoteLogBackground;
        }

        private static int checkDelay(int value) throws MIBException {
            if (value < 0) {
                throw new MIBException(MIBException.Name.INVALID_PARAMETER, "A remote log delay can't be negative", String.valueOf(value));
            }
            return value;
        }

        public static void setRunCommandAfterMandatorySynchronization(boolean value) {
            runCommandAfterMandatorySynchronization = value;
        }

        public static boolean getRunCommandAfterMandatorySynchronization() {
            return runCommandAfterMandatorySynchronization;
        }
    }
}
