/*
 * Builds JSON error objects with name and message fields for Cordova plugin replies, either from
 * an SDK MIBException or from a TYPE constant with an optional exception. Each builder catches
 * JSONException, logs it under TAG and still returns the object, which may then lack fields.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.obvobex.sdk.MIBException;

import org.json.JSONException;
import org.json.JSONObject;

public class MCDVError
{

    public enum TYPE
    {
        JSON_ERROR,
        UNKNOWN_VEHICLE,
        TA_EMPTY,
        UNKNOWN_CDV_COMMAND,
        API_ERROR,
        UNKNOWN_ENV,
        INIT_ERROR,
        BLE_STOP_ERROR,
        NOT_IMPLEMENTED
    }


    final static String TAG = "MCDVError";

    /**
     * Gives the fixed message used when no exception is supplied; every current constant has its
     * own case.
     */
    static private String msg(TYPE type)
    {
        switch (type)
        {
            case JSON_ERROR:
                return "Json error";
            case UNKNOWN_VEHICLE:
                return "Unknown transceiver id";
            case UNKNOWN_CDV_COMMAND:
                return "Unknown cordova command";
            case TA_EMPTY:
                return "TA is empty";
            case API_ERROR:
                return "Api error";
            case UNKNOWN_ENV:
                return "Unknown environment value";
            case INIT_ERROR:
                return "Initialization error";
            case BLE_STOP_ERROR:
                return "Stop BLE not implemented for android";
            case NOT_IMPLEMENTED:
                return "Not implemented for android";
            default:
                return "Generic error";
        }
    }


    static JSONObject toJson(MIBException e)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("name", e.getName().name());
            String detail = e.getDetail();
            String message = e.getMessage();
            // Appends a non-empty detail after a slash: message "Timeout" with detail "BLE" gives
            // "Timeout / BLE". A null message would become the text "null" here.
            if ((detail != null) && (detail.length() > 0))
            {
                message += " / " + detail;
            }
            json.put("message", message);
        }
        catch (JSONException e1)
        {
            Log.e(TAG, "Json error: " + e1.toString(), e1);
        }
        return json;
    }


    static JSONObject toJson(TYPE type, Exception e)
    {
        JSONObject json = new JSONObject();
        try
        {
            // An exception's own message takes precedence over the type's fixed text.
            json.put("message", (e != null) ? e.getMessage() : msg(type));
            json.put("name", type.name());
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "Json error: " + ex.toString(), ex);
        }

        return json;
    }


    /**
     * Passes no exception, so the message always comes from msg.
     */
    static JSONObject toJson(TYPE type)
    {
        return toJson(type, null);
    }
}
