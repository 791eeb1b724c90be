// Stand-in for the Gprinter SDK's com.gprinter.command.GpCom (vendor SDK, no registry serves it).
package com.gprinter.command;

/**
 * Result codes of the print service; callers index values() with the returned int, and an
 * openPort that fails before returning leaves 0, read as SUCCESS.
 */
public class GpCom {

    public static final String ACTION_CONNECT_STATUS = "action.connect.status";

    public enum ERROR_CODE {
        SUCCESS,
        FAILED,
        DEVICE_ALREADY_OPEN,
        INVALID_DEVICE_PARAMETERS,
        BLUETOOTH_IS_NOT_SUPPORT,
        OPEN_BLUETOOTH,
        INVALID_BLUETOOTH_ADDRESS,
        PORT_IS_NOT_OPEN,
        PORT_IS_DISCONNECT
    }
}
