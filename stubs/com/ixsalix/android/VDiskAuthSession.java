/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.android), which no reachable registry
 * serves: the Android session. Its OAuth2 sign-in is a plain stand-in: no web dialog, the stand-in
 * cloud (standin.VDiskServer) issues tokens for the store's user at once; refresh trades a refresh
 * token it issued for a new pair.
 */
package com.ixsalix.android;

import android.content.Context;
import android.os.Bundle;

import com.ixsalix.net.exception.VDiskException;
import com.ixsalix.net.session.AccessToken;
import com.ixsalix.net.session.AppKeyPair;
import com.ixsalix.net.session.Session;

import standin.VDiskServer;

public class VDiskAuthSession extends Session {

    public VDiskAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType) {
    }

    /** Signs in; the listener gets access_token, refresh_token, expires_in (epoch s) and user_name. */
    public void authorize(Context context, VDiskDialogListener listener) {
        String[] token = VDiskServer.issue();
        setAccessTokenPair(new AccessToken(token[0], token[1], token[2]));
        Bundle values = new Bundle();
        values.putString("access_token", token[0]);
        values.putString("refresh_token", token[1]);
        values.putString("expires_in", token[2]);
        values.putString("user_name", VDiskServer.USER);
        listener.onComplete(values);
    }

    public AccessToken refreshOAuth2AccessToken(String refreshToken, Context context) throws VDiskException {
        String[] token = VDiskServer.refresh(refreshToken);
        if (token == null) {
            throw new VDiskException(VDiskServer.TOKEN_INVALID, "invalid refresh token");
        }
        return new AccessToken(token[0], token[1], token[2]);
    }
}
