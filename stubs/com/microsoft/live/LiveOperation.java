/*
 * Stand-in for the Live SDK (com.microsoft.live): the result of a finished call, of which the
 * project reads nothing.
 */
package com.microsoft.live;

public class LiveOperation {
    /**
     * This holds no result, unlike the Live SDK's, whose getResult() gives the answer's JSON.
     */
    LiveOperation() {
    }
}
