/* Stand-in for the MIB SDK, which no registry serves: a virtual key, valid for one transceiver in a time window. */
package com.obvobex.sdk;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBKey {

    private final String transceiverID;
    private final Instant start;
    private final Instant end;
    /** What the car itself holds, by MIBVehicle.Property name: the car stand-in starts from it. */
    final JSONObject vehicleData;

    /** Reads a key of the MIB API: transceiverId, start and end (ISO-8601), and the vehicle's data. */
    MIBKey(JSONObject json) throws JSONException {
        transceiverID = json.getString("transceiverId");
        start = Instant.parse(json.getString("start"));
        end = Instant.parse(json.getString("end"));
        JSONObject vehicle = json.optJSONObject("vehicle");
        vehicleData = vehicle == null ? new JSONObject() : vehicle;
    }

    public String getTransceiverID() {
        return transceiverID;
    }

    boolean isAwaited() {
        return Instant.now().isBefore(start);
    }

    boolean isExpired() {
        return !Instant.now().isBefore(end);
    }

    boolean isCurrent() {
        return !isAwaited() && !isExpired();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("transceiverId", transceiverID);
            json.put("start", start.toString());
            json.put("end", end.toString());
        } catch (JSONException e) {
            // Only a non-finite number can fail here, and none is put.
        }
        return json;
    }
}
