/*
 * Static helpers that turn SDK vehicle objects into JSON and send Cordova PluginResults. The
 * conversion methods never return null, because null input yields an empty JSONArray or
 * JSONObject. Each returnPluginResult overload wraps one payload type, applies keepCallback and
 * sends nothing when the callback context is null.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehiclePropertyTable;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MCDVHelpers
{
    private static final String TAG = "MCDVHelpers";

    /**
     * Null entries in the list become empty objects through vehicleToJSON, so the array length
     * always equals the list size.
     */
    static JSONArray getVehicleJSONArray(List<MIBVehicle> vehicles)
    {
        JSONArray arr = new JSONArray();

        if (vehicles != null)
        {
            for (MIBVehicle vehicle : vehicles)
            {
                JSONObject v = vehicleToJSON(vehicle);
                arr.put(v);
            }
        }
        return arr;
    }

    /**
     * Treats null, the empty string and the literal text "null" alike, so cdvArgsIsEmpty("null")
     * is true while cdvArgsIsEmpty(" ") is false.
     */
    static boolean cdvArgsIsEmpty(String arg)
    {
        return (arg == null || "".equals(arg) || "null".equals(arg));
    }


    private static JSONObject vehicleToJSON(MIBVehicle vehicle)
    {
        return (vehicle == null) ? new JSONObject() : vehicle.toJSON();
    }


    static JSONObject mibVehiclePropertyTable2Json(MIBVehiclePropertyTable pt)
    {
        JSONObject obj = new JSONObject();
        if (pt == null)
        {
            return obj;
        }
        // Each key is stored under its enum constant name; a put that throws is logged and
        // skipped, so the remaining properties are still added.
        for (MIBVehicle.Property prop : pt.keySet())
        {
            try
            {
                obj.put(prop.name(), pt.get(prop));
            }
            catch (JSONException e)
            {
                Log.e(TAG, "mibVehiclePropertyTable2Json: " + e.getMessage(), e);
            }

        }

        return obj;
    }

    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, JSONObject jsonObject)
    {
        PluginResult pluginResult = new PluginResult(status, jsonObject);
        // A keepCallback of true leaves the Cordova callback open for later results on the same
        // call.
        pluginResult.setKeepCallback(keepCallback);
        if (callbackContext != null)
        {
            callbackContext.sendPluginResult(pluginResult);
        }
    }


    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status)
    {
        // The cast selects the JSONArray overload, whose null branch sends OK with an empty object
        // whatever status is passed here.
        returnPluginResult(callbackContext, keepCallback, status, (JSONArray) null);
    }


    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, JSONArray jsonArray)
    {
        // A null array ignores status and always replies OK with an empty JSON object; only a
        // non-null array uses the given status.
        PluginResult pluginResult = (jsonArray == null) ? new PluginResult(PluginResult.Status.OK, new JSONObject())
                :
                new PluginResult(status, jsonArray);
        pluginResult.setKeepCallback(keepCallback);
        if (callbackContext != null)
        {
            callbackContext.sendPluginResult(pluginResult);
        }
    }


    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, Boolean bool)
    {
        PluginResult pluginResult = new PluginResult(status, bool);
        pluginResult.setKeepCallback(keepCallback);
        if (callbackContext != null)
        {
            callbackContext.sendPluginResult(pluginResult);
        }
    }


    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, String str)
    {
        PluginResult pluginResult = new PluginResult(status, str);
        pluginResult.setKeepCallback(keepCallback);
        if (callbackContext != null)
        {
            callbackContext.sendPluginResult(pluginResult);
        }
    }


    static void returnPluginResult(CallbackContext callbackContext, boolean keepCallback, PluginResult.Status status, int res)
    {
        PluginResult pluginResult = new PluginResult(status, res);
        pluginResult.setKeepCallback(keepCallback);
        if (callbackContext != null)
        {
            callbackContext.sendPluginResult(pluginResult);
        }
    }

}
