/* Stand-in for the MIB SDK, which no registry serves: the TA's installation and key statuses. */
package com.obvobex.sdk;

public class MIBTa {

    public enum InstallationStatus { SUCCESS, FAILED }

    public enum KeyRetryStatus { SUCCESS, FAILED }
}
