/*
 * Stand-in for the Baidu PCS Android SDK (com.baidu.pcs), which no reachable registry serves:
 * the progress listener of transfers; returning false from toContinue() stops a transfer.
 */
package com.baidu.pcs;

public abstract class BaiduPCSStatusListener {

    public abstract void onProgress(long bytes, long total);

    /** Least time in ms between two onProgress calls. */
    public long progressInterval() {
        return 1000;
    }

    public boolean toContinue() {
        return true;
    }
}
