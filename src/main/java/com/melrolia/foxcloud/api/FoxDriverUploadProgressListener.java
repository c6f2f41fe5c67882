/*
 * Callback contract that the counting stream polls for cancellation and feeds with progress
 * counts.
 */
package com.melrolia.foxcloud.api;

public interface FoxDriverUploadProgressListener {
    void transferred(long num);
    boolean toContinue();
}
