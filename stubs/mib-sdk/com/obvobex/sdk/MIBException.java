/* Stand-in for the MIB SDK, which no registry serves: its error, named for what failed. */
package com.obvobex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBException extends Exception {

    public enum Name {
        NO_ERROR, INVALID_PARAMETER, NOT_INITIALIZED, BLE_DISABLED, BLE_CNX_ERROR, VEHICLE_OUT_OF_RANGE, NO_VALID_KEY,
        MIB_API_ERROR, MIB_API_CONNECTION_ERROR, MIB_API_TIMEOUT_ERROR,
        VEHICLE_TIME_SYNCHRO_KEY_REMOVED, VEHICLE_TIME_SYNCHRO_TIMEOUT, VEHICLE_TIME_SYNCHRO_ERROR
    }

    private final Name name;
    private final String detail;

    public MIBException(Name name, String message, String detail) {
        super(message);
        this.name = name;
        this.detail = detail;
    }

    public MIBException(Name name, String message) {
        this(name, message, null);
    }

    public Name getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name.name());
            json.put("message", getMessage());
            json.put("detail", detail);
        } catch (JSONException e) {
            // Only a non-finite number can fail here, and none is put.
        }
        return json;
    }
}
