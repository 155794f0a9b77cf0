/* Stand-in for the MIB SDK, which no registry serves: the events that the SDK sends to the app, on the main thread. */
package com.obvobex.sdk;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

public abstract class MIBListener {

    public abstract void onInitLibEnded(MIBException mibException);

    public abstract void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicleTable);

    public abstract void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicleTable);

    public abstract void onVehicleUpdated(MIBVehicle updatedVehicle, MIBVehiclePropertyTable updatedVehicleProperties, MIBVehicleTable updatedVehicleTable);

    public abstract void onTAInstalling(int percentage);

    public abstract void onTAReady();

    public abstract void onTAInstallationEnded(MIBTa.InstallationStatus status, MIBException error);

    public abstract void onKeyTimeRangeAvailable(MIBVehicle mibVehicle);

    public abstract void onKeyTimeRangeExpired(MIBVehicle mibVehicle);

    public abstract void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType action);

    public abstract void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType action, MIBCommand.CommandStatus status, MIBException mibException);

    public abstract void onReadyToSendCommand();

    public abstract void onInitializeUserEnded(String generatedUserId, MIBException error);

    public abstract void onPushReceived(RemoteMessage remoteMessage);

    public abstract void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> receivedKeys, ArrayList<MIBKey> awaitKeys, ArrayList<MIBKey> expiredKeys, MIBException exception);

    public abstract void onBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException exception);

    public abstract void onVehicleTimeSynchronizing(MIBVehicle mibVehicle, int progression, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState state, boolean isTimeSynchroMandatory);

    public abstract void onVehicleTimeSynchronizationEnded(MIBVehicle mibVehicle, MIBVehicleTimeSynchroManager.State status, MIBException exception, boolean isTimeSynchroMandatory);

    public abstract void onLog(MIBLog.Level level, String tag, String msg, Throwable e);
}
