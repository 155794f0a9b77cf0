/*
 * Stand-in for the MIB SDK, which no registry serves: a vehicle of the user's keys. The car and its
 * BLE link are a plain stand-in too: the car's state is a table of properties that starts from the
 * key's vehicle data and that commands change.
 */
package com.obvobex.sdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBVehicle {

    public enum Property { AT_PROXIMITY, LOCKED, MILEAGE, FUEL_LEVEL }

    private MIBKey mibKey;
    /** What the SDK knows of the vehicle. */
    private final MIBVehiclePropertyTable properties = new MIBVehiclePropertyTable();
    /** The car stand-in's own state. */
    private final MIBVehiclePropertyTable car = new MIBVehiclePropertyTable();
    boolean timeSynchronized;

    MIBVehicle(MIBKey mibKey) {
        this.mibKey = mibKey;
        properties.put(Property.AT_PROXIMITY, false);
        for (Property property : Property.values()) {
            if (mibKey.vehicleData.has(property.name())) {
                car.put(property, mibKey.vehicleData.opt(property.name()));
            }
        }
    }

    public MIBKey getMibKey() {
        return mibKey;
    }

    void setMibKey(MIBKey mibKey) {
        this.mibKey = mibKey;
    }

    boolean isAtProximity() {
        return Boolean.TRUE.equals(properties.get(Property.AT_PROXIMITY));
    }

    public boolean hasSynchronizationAwaited() {
        MIBVehicleTimeSynchroInblueMock mock = MIBManager.getInstance().timeSynchroMock;
        return mock != null && mock.forced && !timeSynchronized;
    }

    public void lock() {
        command(MIBCommand.ActionType.LOCK);
    }

    public void unlock() {
        command(MIBCommand.ActionType.UNLOCK);
    }

    /** Reads the car's data and sends what changed. */
    public void requestSyncData() {
        synchronizeTimeThen(() -> update(car));
    }

    private void command(MIBCommand.ActionType action) {
        MIBManager manager = MIBManager.getInstance();
        MIBLog.log(MIBLog.Level.INFO, "MIBVehicle", action + " " + mibKey.getTransceiverID(), null);
        synchronizeTimeThen(() -> {
            MIBException error = !isAtProximity() ? new MIBException(MIBException.Name.VEHICLE_OUT_OF_RANGE, "Vehicle out of range", mibKey.getTransceiverID())
                    : !mibKey.isCurrent() ? new MIBException(MIBException.Name.NO_VALID_KEY, "No valid key", mibKey.getTransceiverID()) : null;
            if (error != null) {
                MIBLog.log(MIBLog.Level.WARN, "MIBVehicle", action + " failed", error);
                manager.send(listener -> listener.onCommandProcessed(this, action, MIBCommand.CommandStatus.FAILED, error));
                return;
            }
            manager.send(listener -> listener.onCommandSent(this, action));
            car.put(Property.LOCKED, action == MIBCommand.ActionType.LOCK);
            manager.send(listener -> listener.onCommandProcessed(this, action, MIBCommand.CommandStatus.SUCCESS, null));
            update(car);
        });
    }

    private void synchronizeTimeThen(Runnable then) {
        MIBVehicleTimeSynchroInblueMock mock = MIBManager.getInstance().timeSynchroMock;
        if (mock == null) {
            then.run();
        } else {
            mock.synchronize(this, then);
        }
    }

    /** Takes the given values and sends those that changed, if any. */
    void update(MIBVehiclePropertyTable values) {
        MIBVehiclePropertyTable changed = new MIBVehiclePropertyTable();
        for (Map.Entry<Property, Object> value : values.entrySet()) {
            if (!value.getValue().equals(properties.put(value.getKey(), value.getValue()))) {
                changed.put(value.getKey(), value.getValue());
            }
        }
        if (!changed.isEmpty()) {
            MIBManager manager = MIBManager.getInstance();
            manager.send(listener -> listener.onVehicleUpdated(this, changed, manager.getAllVehicles()));
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("transceiverId", mibKey.getTransceiverID());
            json.put("key", mibKey.toJSON());
            JSONObject values = new JSONObject();
            for (Map.Entry<Property, Object> value : properties.entrySet()) {
                values.put(value.getKey().name(), value.getValue());
            }
            json.put("properties", values);
        } catch (JSONException e) {
            // Only a non-finite number can fail here.
        }
        return json;
    }
}
