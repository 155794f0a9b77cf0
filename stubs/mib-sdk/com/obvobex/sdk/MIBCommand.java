/* Stand-in for the MIB SDK, which no registry serves: the commands sent to a vehicle. */
package com.obvobex.sdk;

public class MIBCommand {

    public enum ActionType { LOCK, UNLOCK }

    public enum CommandStatus { SUCCESS, FAILED }
}
