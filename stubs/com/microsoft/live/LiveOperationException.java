/*
 * Stand-in for the Live SDK (com.microsoft.live): a call that failed, or whose answer is Live's
 * error object.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }
}
