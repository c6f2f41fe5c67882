/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net): an OAuth2 token; mExpiresIn is the
 * absolute expiry in epoch seconds.
 */
package com.ixsalix.net.session;

public class AccessToken {
    public String mAccessToken;
    public String mRefreshToken;
    public String mExpiresIn;

    public AccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken(String accessToken, String refreshToken, String expiresIn) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresIn = expiresIn;
    }
}
