package com.obvobex.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatDrawableManager;

import com.google.firebase.messaging.RemoteMessage;
import com.obvobex.mibapi.MIBApiServer;
import com.obvobex.sdk.MIBPushService;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: runs the plugin in Cordova's Android framework under Robolectric, as a Cordova app's
 * JavaScript would. Cordova reads the feature from plugin.xml and creates MCDVPlugin; the JS bridge
 * is opened as cordova.js opens it; the MIB API server replacement runs on a free loopback port.
 * run() reads the calls file named by -Dcalls and the seed file named by -Dseed (see README);
 * tests build the same host with start(seed).
 */
@RunWith(RobolectricTestRunner.class)
public class MCDVHost {

    /**
     * Callback ids are this name plus a counter, so the plugin's service name also prefixes every
     * callback id.
     */
    static final String SERVICE = "MCDVPlugin";

    /** One result as the JS side gets it. */
    static class Result {
        String callbackId;
        String action;
        boolean ok;
        boolean keepCallback;
        /** JSON text, a string, a number, true, false or null. */
        String payload;

        @Override
        public String toString() {
            return callbackId + " " + action + " " + (ok ? "OK" : "ERROR") + (keepCallback ? " keep " : " ") + payload;
        }
    }

    MIBApiServer server;
    CordovaWebViewImpl webView;
    private ExposedJsApi bridge;
    private int secret;
    private final Map<String, String> actions = new HashMap<>();
    final List<Result> results = new ArrayList<>();

    static MCDVHost start(String seed) throws Exception {
        MCDVHost host = new MCDVHost();
        host.server = new MIBApiServer(seed);
        // getEnvUrl must then answer this loopback URL, as sdkFactsComeFromTheRunningSdk checks.
        System.setProperty("mib.api.url", host.server.getUrl());
        // Bluetooth starts enabled so startBleScan can run; a test turns it off to check the
        // disabled path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            AppCompatDrawableManager.preload();
        } catch (NoClassDefFoundError e) {
            // The AARs carry no R classes: the first preload fails, and activities build after it.
        }
        CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaPreferences preferences = parser.getPreferences();
        preferences.set("ResolveServiceWorkerRequests", false);
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        host.webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences));
        host.webView.init(cordova, parser.getPluginEntries(), preferences);
        // Must follow webView.init, which creates the plugin manager handed over here.
        cordova.onCordovaInit(host.webView.getPluginManager());
        WebView view = (WebView) host.webView.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // This is the prompt cordova.js sends to open the bridge; the answer is the secret every
        // later bridge call must carry.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        host.secret = Integer.parseInt(prompt.getStringResult());
        host.bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        return host;
    }

    /** cordova.exec(ok, fail, SERVICE, action, args) with a new callback id, then the pending work. */
    String exec(String action, String args) throws Exception {
        // The map only grows, so ids stay unique for the host's life even after results is
        // cleared; the third call gets "MCDVPlugin3".
        String callbackId = SERVICE + (actions.size() + 1);
        actions.put(callbackId, action);
        // exec returns the messages that were queued synchronously; they are read here, before
        // settle runs the pending work.
        take(bridge.exec(secret, SERVICE, action, callbackId, args));
        settle();
        return callbackId;
    }

    /** A Firebase message with this data, handed to the SDK's push receiver. */
    void push(JSONObject data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("mcdv@fcm.googleapis.com");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // RemoteMessage data is a map of strings, so every value goes in as a string.
            message.addData(key, data.getString(key));
        }
        new MIBPushService().onMessageReceived(message.build());
        settle();
    }

    /** Runs the main looper until it and the SDK's requests to the server have nothing left. */
    void settle() throws Exception {
        // Returns only after three passes in a row, 5 ms apart, that find no MIBRequest thread;
        // any such thread resets the count. There is no upper bound on the wait.
        for (int quiet = 0; quiet < 3; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            take(bridge.retrieveJsMessages(secret, false));
            boolean requests = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("MIBRequest"));
            quiet = requests ? 0 : quiet + 1;
        }
    }

    /** Reads Cordova's encoded messages: "<length> <message>" repeated, "*" when more wait. */
    private void take(String messages) {
        // Stops on null, on an empty string, or on text without a length before its first space,
        // such as "*".
        while (messages != null && messages.indexOf(' ') > 0) {
            int space = messages.indexOf(' ');
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, end);
            messages = messages.substring(end);
            // Only success (S) and failure (F) messages are kept; all other messages are dropped.
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                // After the two flag characters come the status, the callback id and the payload,
                // which may itself contain spaces.
                String[] parts = message.substring(2).split(" ", 3);
                Result result = new Result();
                result.callbackId = parts[1];
                result.action = actions.get(parts[1]);
                result.ok = message.charAt(0) == 'S';
                result.keepCallback = message.charAt(1) == '1';
                char type = parts[2].charAt(0);
                result.payload = type == 's' || type == 'n' ? parts[2].substring(1) : type == 't' ? "true" : type == 'f' ? "false" : type == 'N' ? "null" : parts[2];
                results.add(result);
            }
        }
    }

    void stop() {
        webView.getPluginManager().onDestroy();
        server.stop();
    }

    @Test
    public void run() throws Exception {
        MCDVHost host = start(new String(Files.readAllBytes(Paths.get(System.getProperty("seed")))));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of 2 keeps JSON arguments with spaces in one piece. A blank line becomes
            // [""] and is skipped.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (call[0].equals("push")) {
                host.push(new JSONObject(call[1]));
            } else {
                host.exec(call[0], call.length > 1 ? call[1] : "[]");
            }
            for (Result result : host.results) {
                System.out.println("  " + result);
            }
            // Clears after each line so each call prints only the results it caused.
            host.results.clear();
        }
        host.stop();
    }
}
