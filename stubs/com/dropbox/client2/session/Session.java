/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2): a signed-in session.
 */
package com.dropbox.client2.session;

public interface Session {
    boolean isLinked();

    void unlink();
}
