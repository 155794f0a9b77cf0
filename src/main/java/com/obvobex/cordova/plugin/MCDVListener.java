/*
 * Bridges SDK listener events to JavaScript callbacks: each handler turns its arguments into a
 * JSON object, or a bare number, or no value, and passes it with a callback held on the MCDVPlugin
 * instance to MCDVHelpers.returnPluginResult. The vehicle added, removed and updated events first
 * store the vehicle table they receive on the plugin. Failures while building JSON are caught and
 * reported through the same callback as a MCDVError payload, under OK status in some handlers and
 * ERROR in others. SDK errors are mostly nested in an "error" field of an OK result rather than
 * sent as an ERROR status.
 */
package com.obvobex.cordova.plugin;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.obvobex.sdk.MIBBleManager;
import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBKey;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBTa;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehiclePropertyTable;
import com.obvobex.sdk.MIBVehicleTable;
import com.obvobex.sdk.MIBVehicleTimeSynchroManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MCDVListener extends MIBListener {
	private static final String TAG = "MCDVListener";
	
	/**
	 * Source of every callback context these handlers answer; the constructor stores it unchecked,
	 * so it must be set before the SDK starts firing events.
	 */
	private MCDVPlugin _plugin;
	
	MCDVListener(MCDVPlugin plugin) {
		_plugin = plugin;
	}
	
	/**
	 * A null exception means the library initialised; the result then carries the SDK, TA and
	 * install details read from the MIBManager singleton.
	 */
	public void onInitLibEnded(MIBException mibException) {
		if(mibException == null) {
			Log.d(TAG, "onInitLibEnded: success");
			try {
				JSONObject jsonObject = new JSONObject();
				MIBManager mibManager = MIBManager.getInstance();

				jsonObject.put("mibSdkVersion", mibManager.getMibSDKVersion());
				// This version is read through a static call, unlike the other three values, which
				// come from the instance.
				jsonObject.put("inblueSdkVersion", MIBManager.getInblueSDKVersion());
				jsonObject.put("taVersion", mibManager.getTAVersion());
				jsonObject.put("isTaInstalled", mibManager.isTAInstalled());

				// Unlike every other handler here, this one passes false as the second argument to
				// returnPluginResult.
				MCDVHelpers.returnPluginResult(_plugin._onInitLibEndedCallback, false, PluginResult.Status.OK, jsonObject);
			} catch(JSONException e) {
				MCDVHelpers.returnPluginResult(_plugin._onInitLibEndedCallback, false, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
			}
		} else {
			Log.e(TAG, "onInitLibEnded: " + mibException.getMessage(), mibException);
			MCDVHelpers.returnPluginResult(_plugin._onInitLibEndedCallback, false, PluginResult.Status.ERROR, MCDVError.toJson(mibException));
		}
	}

	public void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
		Log.d(TAG, "onVehicleAdded : " + vehicle);
		// The table is stored before the result is sent, so the plugin already holds the updated
		// table when the event reaches the callback.
		_plugin.setMIBVehicleTable(vehicleTable);
		MCDVHelpers.returnPluginResult(_plugin._onVehicleAddedCallback, true, PluginResult.Status.OK, vehicle.toJSON());
	}

	public void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
		Log.d(TAG, "onVehicleRemoved : " + vehicle);
		_plugin.setMIBVehicleTable(vehicleTable);
		MCDVHelpers.returnPluginResult(_plugin._onVehicleRemovedCallback, true, PluginResult.Status.OK, vehicle.toJSON());
	}

	@Override
	public void onVehicleUpdated(final MIBVehicle updatedVehicle, final MIBVehiclePropertyTable updatedVehicleProperties, final MIBVehicleTable updatedVehicleTable) {
		Log.d(TAG, "onVehicleUpdated : " + updatedVehicle);
		_plugin.setMIBVehicleTable(updatedVehicleTable);
		try {
			final JSONObject objToBeSent = new JSONObject();
			objToBeSent.put("vehicle", updatedVehicle.toJSON());
			// Only the properties that changed are sent here; the full vehicle state is under
			// "vehicle".
			objToBeSent.put("changedProperties", MCDVHelpers.mibVehiclePropertyTable2Json(updatedVehicleProperties));
			MCDVHelpers.returnPluginResult(_plugin._onVehicleUpdatedCallback, true, PluginResult.Status.OK, objToBeSent);
		} catch (JSONException e) {
			Log.e(TAG, "onVehicleUpdated: " + e.getMessage(), e);
			MCDVHelpers.returnPluginResult(_plugin._onVehicleUpdatedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	public void onTAInstalling(int percentage) {
		Log.d(TAG, "onTAInstalling: " +  percentage + "%");
		// The percentage is sent as a plain number rather than wrapped in a JSON object.
		MCDVHelpers.returnPluginResult(_plugin._onTaInstallingCallback, true, PluginResult.Status.OK, percentage);
	}

	public void onTAReady() {
		Log.d(TAG, "onTAReady");
		MCDVHelpers.returnPluginResult(_plugin._onTaReadyCallback, true, PluginResult.Status.OK);
	}

	public void onTAInstallationEnded(final MIBTa.InstallationStatus status, final MIBException error) {
		Log.i(TAG, "onTAInstallationEnded: status = " + status);

		if(error != null) {
			Log.e(TAG, "onTAInstallationEnded: " + error.getMessage(), error);
		}

		// An installation error still yields an OK result; the caller must check the "error" field
		// to tell failure from success.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", status);

			if(error == null) {
				// JSONObject.put with a null value removes the key, so on success the payload has
				// no "error" field at all rather than a JSON null.
				jsonObject.put("error", null);
				MCDVHelpers.returnPluginResult(_plugin._onTaInstallationEndedCallback, true, PluginResult.Status.OK, jsonObject);
			} else {
				Log.e(TAG, "onTAInstallationEnded: " + error.getMessage(), error);
				jsonObject.put("error", MCDVError.toJson(error));
				MCDVHelpers.returnPluginResult(_plugin._onTaInstallationEndedCallback, true, PluginResult.Status.OK, jsonObject);
			}
		} catch(JSONException e) {
			Log.e(TAG, "onTAInstallationEnded: " + e.getMessage(), e);
			// A JSON failure here is also reported with OK status, so the payload is the error
			// object itself instead of the usual status/error pair.
			MCDVHelpers.returnPluginResult(_plugin._onTaInstallationEndedCallback, true, PluginResult.Status.OK, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	/**
	 * Both time range events send the whole vehicle JSON; the log line only shows the key's
	 * transceiver ID.
	 */
	public void onKeyTimeRangeAvailable(MIBVehicle mibVehicle) {
		Log.d(TAG, "onKeyTimeRangeAvailable: " + mibVehicle.getMibKey().getTransceiverID());
		MCDVHelpers.returnPluginResult(_plugin._onKeyTimeRangeAvailableCallback, true, PluginResult.Status.OK, mibVehicle.toJSON());
	}

	public void onKeyTimeRangeExpired(MIBVehicle mibVehicle) {
		Log.d(TAG, "onKeyTimeRangeExpired: " + mibVehicle.getMibKey().getTransceiverID());
		MCDVHelpers.returnPluginResult(_plugin._onKeyTimeRangeExpiredCallback, true, PluginResult.Status.OK, mibVehicle.toJSON());
	}

	public void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType action) {
		Log.d(TAG, "onCommandSent: " + action.toString());
		JSONObject value = new JSONObject();
		try {
			// The action enum is stored as an object; JSONObject turns it into a string only when
			// the payload is serialised.
			value.put("action", action);
			value.put("vehicle", vehicle.toJSON());
			MCDVHelpers.returnPluginResult(_plugin._onCommandSentCallback, true, PluginResult.Status.OK, value);
		} catch (JSONException e) {
			Log.e(TAG, "onCommandSent: " + e.getMessage(), e);
			MCDVHelpers.returnPluginResult(_plugin._onCommandSentCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	/**Method called when a command status changes
	 *
	 * @param mibVehicle is the Vehicule corresponding to the command
	 * @param action      on the lock system
	 * @param status      the command status
	 * @param mibException exception returned when failure
	 */
	public void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType action, MIBCommand.CommandStatus status, MIBException mibException) {
		// The error is logged before the payload is built, so it is recorded even if JSON building
		// fails below.
		if( null != mibException) {
			Log.e(TAG, "onCommandProcessed: " + mibException.getMessage(), mibException);
		} else {
			Log.d(TAG, "onCommandProcessed: success");
		}

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("action", action);
			jsonObj.put("vehicle", mibVehicle.toJSON());
			jsonObj.put("cmdStatus", status);

			// As with the other handlers, a null exception drops the "error" key, so success is
			// signalled by its absence.
			if ( null != mibException) {
				jsonObj.put("error", MCDVError.toJson(mibException));
			} else {
				jsonObj.put("error", null);
			}

			MCDVHelpers.returnPluginResult(_plugin._onCommandProcessedCallback, true, PluginResult.Status.OK, jsonObj);
		} catch(JSONException e) {
			Log.e(TAG, "onCommandProcessed: " + e.getMessage(), e);
			MCDVHelpers.returnPluginResult(_plugin._onCommandProcessedCallback, true, PluginResult.Status.ERROR, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	public void onReadyToSendCommand() {
		Log.d(TAG, "onReadyToSendCommand");
		MCDVHelpers.returnPluginResult(_plugin._onCommandReadyToSentCallback, true, PluginResult.Status.OK);
	}

	/**
	 * Both outcomes use OK status; failure carries the error JSON as payload while success carries
	 * no payload, so the caller can only tell them apart by whether a value arrived.
	 */
	public void onInitializeUserEnded(final String generatedUserId, final MIBException error) {
		if(null != error) {
			Log.e(TAG, "onInitializeUserEnded: " + error.getMessage(), error);
			MCDVHelpers.returnPluginResult(_plugin._onInitializeUserEndedCallback, true, PluginResult.Status.OK, MCDVError.toJson(error));
		} else {
			Log.d(TAG, "onInitializeUserEnded: success");
			MCDVHelpers.returnPluginResult(_plugin._onInitializeUserEndedCallback, true, PluginResult.Status.OK);
		}
	}

	@Override
	public void onPushReceived(final RemoteMessage remoteMessage) {
		// Push data is copied key by key into a flat JSON object; values stay strings and an empty
		// data map gives an empty object.
		final Map<String, String> data = remoteMessage.getData();

		Log.i(TAG, "push: " + data);

		final JSONObject objToBeSent = new JSONObject();

		try {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				objToBeSent.put(entry.getKey(), entry.getValue());
			}

			MCDVHelpers.returnPluginResult(_plugin._onPushReceived, true, PluginResult.Status.OK, objToBeSent);
		} catch (JSONException e) {
			Log.e(TAG, "onPushReceived: " + e.getMessage(), e);
			MCDVHelpers.returnPluginResult(_plugin._onPushReceived, true, PluginResult.Status.OK, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	/**
	 * A null list gives an empty array, so each of the three key fields is present on success, for
	 * example [] when no keys were awaited.
	 */
	private JSONArray keyList2JsonArray (final ArrayList<MIBKey> keyList) {
		final JSONArray jsonArray = new JSONArray();
		if (keyList != null) {
			for (final MIBKey key : keyList) {
				jsonArray.put(key.toJSON());
			}
		}
		return jsonArray;
	}


	@Override
	public void onRefreshKeys(final MIBTa.KeyRetryStatus status, final ArrayList<MIBKey> receivedKeys, final ArrayList<MIBKey> awaitKeys, final ArrayList<MIBKey> expiredKeys, final MIBException exception) {
		Log.d(TAG, "onRefreshKeys");
		final JSONObject jsonObject = new JSONObject();

		try {
			// With an exception only "error" is written and "status" and the key lists are left
			// out; without one, "error" is absent.
			if (exception == null) {
				jsonObject.put("status", status);
				jsonObject.put("receivedKeys", keyList2JsonArray(receivedKeys));
				jsonObject.put("awaitedKeys", keyList2JsonArray(awaitKeys));
				// The "plannedKeys" field is filled from the expiredKeys argument.
				jsonObject.put("plannedKeys", keyList2JsonArray(expiredKeys));
			} else {
				jsonObject.put("error", MCDVError.toJson(exception));
			}
		} catch (final JSONException e) {
			Log.e(TAG, "onRefreshKeys", e);
			// A second try is needed because writing the error field can itself throw
			// JSONException; if that also fails, whatever fields were written before the first
			// failure are sent.
			try {
				jsonObject.put("error", MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
			} catch (final JSONException e2) {
				Log.e(TAG, "onRefreshKeys: cannot write error field", e);
			}
		}

		// Called after the try blocks, so every path through this handler, including both JSON
		// failures, sends one OK result.
		MCDVHelpers.returnPluginResult(_plugin._onRefreshKeyCallback, true, PluginResult.Status.OK, jsonObject);
	}

	@Override
	public void onBleScanStatus(final MIBBleManager.MIBBleScanStatus status, final MIBException exception) {
		Log.d(TAG, "onBleScanStatus");

		final JSONObject jsonObject = new JSONObject();
		try {
			// The status is sent as its enum name, for example the constant's name as a string,
			// rather than as the enum object used by the TA and command handlers.
			jsonObject.put("status", status.name());
			if (exception != null) {
				jsonObject.put("error", MCDVError.toJson(exception));
			}
			MCDVHelpers.returnPluginResult(_plugin._onBleScanStatusCallback, true, PluginResult.Status.OK, jsonObject);
		} catch (Exception e) {
			MCDVHelpers.returnPluginResult(_plugin._onBleScanStatusCallback, true, PluginResult.Status.OK, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}


	@Override
	public void onVehicleTimeSynchronizing(final MIBVehicle mibVehicle, final int progression, final MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState state, final boolean isTimeSynchroMandatory) {
		Log.d(TAG, "onVehicleTimeSynchronizing");
		final JSONObject jsonObject = new JSONObject();
		try {
			// Progress events send the vehicle, the numeric progression and the state name
			// together, so each event is self-contained.
			jsonObject.put("mibVehicle", mibVehicle.toJSON());
			jsonObject.put("progression", progression);
			jsonObject.put("status", state.name());
			jsonObject.put("isTimeSynchroMandatory", isTimeSynchroMandatory);
			MCDVHelpers.returnPluginResult(_plugin._onVehicleTimeSynchronizingCallback, true, PluginResult.Status.OK, jsonObject);
		} catch (JSONException e) {
			MCDVHelpers.returnPluginResult(_plugin._onVehicleTimeSynchronizingCallback, true, PluginResult.Status.OK, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	@Override
	public void onVehicleTimeSynchronizationEnded(final MIBVehicle mibVehicle, final MIBVehicleTimeSynchroManager.State status, final MIBException exception, final boolean isTimeSynchroMandatory) {
		Log.d(TAG, "onVehicleTimeSynchronizationEnded");
		final JSONObject jsonObject = new JSONObject();
		try {
			// The vehicle may be null when synchronisation ends; the ternary avoids calling toJSON
			// on it and the null value then drops the "mibVehicle" key.
			jsonObject.put("mibVehicle", mibVehicle != null ? mibVehicle.toJSON() : null);
			jsonObject.put("status", status.name());
			jsonObject.put("isTimeSynchroMandatory", isTimeSynchroMandatory);
			// Errors here go through MCDVPlugin.remapTimeSynchronizationError instead of
			// MCDVError.toJson, so their JSON shape is set by the plugin.
			jsonObject.put("error", exception != null ? MCDVPlugin.remapTimeSynchronizationError(exception) : null);
			MCDVHelpers.returnPluginResult(_plugin._onVehicleTimeSynchronizationEndedCallback, true, PluginResult.Status.OK, jsonObject);
		} catch (JSONException e) {
			MCDVHelpers.returnPluginResult(_plugin._onVehicleTimeSynchronizationEndedCallback, true, PluginResult.Status.OK, MCDVError.toJson(MCDVError.TYPE.JSON_ERROR, e));
		}
	}

	@Override
	public void onLog(final MIBLog.Level level, final String tag, final String msg, final Throwable e) {
		// Any failure is only written to the Android log and nothing is sent, so a log event that
		// cannot be forwarded is dropped silently.
		try {
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("level", level.name());
			jsonObject.put("tag", tag);
			jsonObject.put("message", msg);

			if(e != null) {
				// Only the throwable's message is forwarded under "e"; the stack trace stays on
				// the device.
				jsonObject.put("e", e.getMessage());
			}

			MCDVHelpers.returnPluginResult(_plugin._onLogCallback, true, PluginResult.Status.OK, jsonObject);
		} catch (Exception exception) {
			Log.e(TAG, "onLog: " + exception.getMessage(), exception);
		}
	}
}
