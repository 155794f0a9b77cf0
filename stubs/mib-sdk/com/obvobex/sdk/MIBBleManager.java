/* Stand-in for the MIB SDK, which no registry serves: the BLE scan statuses. */
package com.obvobex.sdk;

public class MIBBleManager {

    public enum MIBBleScanStatus { STARTED, STOPPED }
}
