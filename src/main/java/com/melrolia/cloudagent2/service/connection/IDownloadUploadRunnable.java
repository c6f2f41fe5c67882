package com.melrolia.cloudagent2.service.connection;

/**
 * This interface connect DownloadUploadManager & task's Runnable
 * 
 */
public interface IDownloadUploadRunnable extends Runnable {

    /**
     * The item the runnable works on; cancel uses it to send callbacks for the task.
     */
    DownloadUploadInfo getItemInfo();

    /**
     * Identifier shared by all rows of one task.
     */
    String getTaskId();

}
