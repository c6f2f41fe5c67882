/*
 * Stand-in for the Live SDK (com.microsoft.live), which no reachable registry serves: the session
 * whose access token LiveConnectClient's calls carry.
 */
package com.microsoft.live;

public class LiveConnectSession {
    private String mAccessToken;
    private Iterable<String> mScopes;

    /** authClient: the sign-in client the session came from; none here. */
    public LiveConnectSession(Object authClient) {
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setScopes(Iterable<String> scopes) {
        mScopes = scopes;
    }

    String getAccessToken() {
        return mAccessToken;
    }
}
