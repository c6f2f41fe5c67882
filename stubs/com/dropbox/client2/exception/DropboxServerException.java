/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2): an error status from the cloud,
 * e.g. "404 Not Found (Path '/a' not found)".
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    /**
     * The SDK defines many more status constants.
     */
    public static final int _400_BAD_REQUEST = 400;
    public static final int _404_NOT_FOUND = 404;

    public int error;
    private final String reason;

    public DropboxServerException(int error, String reason, String message) {
        super(message);
        this.error = error;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + error + " " + reason + " (" + getMessage() + ")";
    }
}
