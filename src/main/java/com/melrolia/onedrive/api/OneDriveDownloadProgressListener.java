package com.melrolia.onedrive.api;

/**
 * The listener interface for receiving download progress events.
 */
public interface OneDriveDownloadProgressListener {

    /**
     * Reports the download progress.
     * 
     * @param receivedLength the number of bytes received so far
     */
    void transferred(long receivedLength);

    /**
     * Checks if the background task is cancelled.
     * 
     * @return true, if the background task is not cancelled.
     */
    boolean toContinue();

}
