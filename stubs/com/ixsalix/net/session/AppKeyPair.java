/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net), which no reachable registry serves:
 * the app's key and secret.
 */
package com.ixsalix.net.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
