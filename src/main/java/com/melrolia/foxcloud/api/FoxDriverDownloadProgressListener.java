/*
 * Declares a download-progress callback: a continue check and a transferred-size report.
 */
package com.melrolia.foxcloud.api;

public interface FoxDriverDownloadProgressListener {

    public boolean toContinue();

    public void transferred(long size);
}
