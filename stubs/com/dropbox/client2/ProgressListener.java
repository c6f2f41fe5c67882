/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no reachable registry
 * serves: the progress callback of transfers.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);

    /** Least time in ms between two progress reports. */
    public long progressInterval() {
        return 500;
    }
}
