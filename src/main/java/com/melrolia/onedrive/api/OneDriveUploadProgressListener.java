package com.melrolia.onedrive.api;

/**
 * The listener interface for receiving upload progress events.
 */
public interface OneDriveUploadProgressListener {

    /**
     * Reports the upload progress.
     * 
     * @param currentReceivedLength the number of file bytes sent so far
     */
    void transferred(long currentReceivedLength);

    /**
     * Checks if the background task is cancelled.
     * 
     * @return true, if the background task is not cancelled.
     */
    boolean toContinue();

}
