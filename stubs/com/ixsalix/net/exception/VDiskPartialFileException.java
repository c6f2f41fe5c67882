/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net): a transfer cut off part way, e.g.
 * when its stream is closed to cancel it.
 */
package com.ixsalix.net.exception;

public class VDiskPartialFileException extends VDiskException {
    public VDiskPartialFileException(long bytes) {
        super("stopped after " + bytes + " bytes");
    }
}
