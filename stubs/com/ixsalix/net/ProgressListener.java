/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net): the progress callback of transfers.
 */
package com.ixsalix.net;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);

    /** Least time in ms between two progress reports. */
    public long progressInterval() {
        return 500;
    }
}
