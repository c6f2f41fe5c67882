/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net): a session holding the token the API
 * calls send.
 */
package com.ixsalix.net.session;

public abstract class Session {
    public enum AccessType {
        APP_FOLDER
    }

    private AccessToken mAccessToken;

    public void setAccessTokenPair(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
