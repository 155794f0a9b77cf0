/*
 * Stand-in for the MIB SDK, which no registry serves: the mock time synchronisation that runs before
 * a command or a data request once enableMockTimeSynchronization has enabled it.
 */
package com.obvobex.sdk;

public class MIBVehicleTimeSynchroInblueMock {

    public enum Error {
        NO_ERROR, BLE_CNX_ERROR, MIB_API_CONNECTION_ERROR, MIB_API_TIMEOUT_ERROR, MIB_API_ERROR,
        VEHICLE_TIME_SYNCHRO_KEY_REMOVED, VEHICLE_TIME_SYNCHRO_TIMEOUT, VEHICLE_TIME_SYNCHRO_ERROR
    }

    /** Whether the synchronisation is mandatory until it has once succeeded. */
    final boolean forced;
    private final Error error;

    MIBVehicleTimeSynchroInblueMock(boolean forced, Error error) {
        this.forced = forced;
        this.error = error;
    }

    /**
     * Synchronises the vehicle, ending as the chosen error says; then runs the command, which a
     * mandatory synchronisation lets through only on success and with runCommandAfterMandatorySynchronization.
     */
    void synchronize(MIBVehicle vehicle, Runnable command) {
        MIBManager manager = MIBManager.getInstance();
        boolean mandatory = vehicle.hasSynchronizationAwaited();
        for (int progression = 0; progression <= 100; progression += 50) {
            int sent = progression;
            manager.send(listener -> listener.onVehicleTimeSynchronizing(vehicle, sent, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState.SYNCHRONIZING, mandatory));
        }
        MIBException failure = error == Error.NO_ERROR ? null : new MIBException(MIBException.Name.valueOf(error.name()), "Time synchronization failed");
        vehicle.timeSynchronized |= failure == null;
        manager.send(listener -> listener.onVehicleTimeSynchronizationEnded(vehicle, failure == null ? MIBVehicleTimeSynchroManager.State.SUCCESS : MIBVehicleTimeSynchroManager.State.FAILED, failure, mandatory));
        if (!mandatory || (failure == null && MIBManager.Configuration.getRunCommandAfterMandatorySynchronization())) {
            command.run();
        }
    }
}
