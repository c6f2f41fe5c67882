/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2): the Android session. Its OAuth2
 * sign-in is a plain stand-in: no web page, the stand-in cloud issues a token for the store's user.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import standin.DropboxServer;

public class AndroidAuthSession implements Session {
    private String oauth2Token;
    private AccessTokenPair accessTokenPair;
    private String issuedToken;

    /**
     * The app keys are ignored in this stub, unlike the SDK's session.
     */
    public AndroidAuthSession(AppKeyPair appKeys) {
    }

    public void setOAuth2AccessToken(String token) {
        oauth2Token = token;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        accessTokenPair = pair;
    }

    public String getOAuth2AccessToken() {
        return oauth2Token;
    }

    public void startOAuth2Authentication(Context context) {
        issuedToken = DropboxServer.issueToken();
    }

    public boolean authenticationSuccessful() {
        return issuedToken != null;
    }

    public void finishAuthentication() {
        oauth2Token = issuedToken;
        issuedToken = null;
    }

    @Override
    public boolean isLinked() {
        return oauth2Token != null || accessTokenPair != null;
    }

    @Override
    public void unlink() {
        oauth2Token = null;
        accessTokenPair = null;
    }
}
