/* Stand-in for the MIB SDK, which no registry serves: a vehicle's properties and their values. */
package com.obvobex.sdk;

import java.util.HashMap;

public class MIBVehiclePropertyTable extends HashMap<MIBVehicle.Property, Object> {
}
