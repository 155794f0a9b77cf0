/* Stand-in for the MIB SDK, which no registry serves: the user's vehicles by transceiver id. */
package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MIBVehicleTable extends LinkedHashMap<String, MIBVehicle> {

    public MIBVehicle lookForVehicleWithCidpu(String transceiverId) {
        return get(transceiverId);
    }

    public List<MIBVehicle> getValues() {
        return new ArrayList<>(values());
    }

    public MIBVehicleTable getVehiclesAtProximity() {
        MIBVehicleTable table = new MIBVehicleTable();
        for (MIBVehicle vehicle : values()) {
            if (vehicle.isAtProximity()) {
                table.put(vehicle.getMibKey().getTransceiverID(), vehicle);
            }
        }
        return table;
    }
}
