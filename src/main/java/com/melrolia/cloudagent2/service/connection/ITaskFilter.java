package com.melrolia.cloudagent2.service.connection;

/**
 * Interface for filter download/upload runnable
 * 
 */
public interface ITaskFilter {
    /**
     * Returns true for runnables that should be canceled or removed.
     */
    public boolean contain(IDownloadUploadRunnable runnable);
}
