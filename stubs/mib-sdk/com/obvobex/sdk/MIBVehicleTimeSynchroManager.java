/* Stand-in for the MIB SDK, which no registry serves: the states of a vehicle's time synchronisation. */
package com.obvobex.sdk;

public class MIBVehicleTimeSynchroManager {

    public enum MIBTimeSynchronizationState { SYNCHRONIZING }

    public enum State { SUCCESS, FAILED }
}
