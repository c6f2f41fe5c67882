/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net): the base of its errors; a server
 * error carries the VDisk error code in its message, e.g. "VDisk error 40405: not found: /a".
 */
package com.ixsalix.net.exception;

public class VDiskException extends Exception {
    public VDiskException(String message) {
        super(message);
    }

    public VDiskException(int code, String message) {
        super("VDisk error " + code + ": " + message);
    }

    public VDiskException(Throwable cause) {
        super(cause);
    }
}
