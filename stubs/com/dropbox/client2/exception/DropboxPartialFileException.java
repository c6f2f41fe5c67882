/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2): a transfer cut off part way,
 * e.g. when its stream is closed to cancel it.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(long bytes) {
        super("stopped after " + bytes + " bytes");
    }
}
