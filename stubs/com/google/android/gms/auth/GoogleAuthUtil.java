/*
 * Stand-in for Google Play services' GoogleAuthUtil: no Play services here, so the token for the
 * account the host chose is asked of the token service named by the system property googleauth.url
 * (the stand-in Drive server sets it). Until the account's consent is given the service answers 403
 * with the consent page, which becomes the UserRecoverableAuthException's intent.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * There is no main-thread check here, unlike Play services, which throws IllegalStateException
     * when called on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String service = System.getProperty("googleauth.url");
        if (service == null || accountName == null) {
            throw new GoogleAuthException("no token service or account");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(service + "?account="
                + URLEncoder.encode(accountName, "UTF-8") + "&scope=" + URLEncoder.encode(scope, "UTF-8"))
                .openConnection();
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code == 200) {
                return body;
            }
            if (code == 403) {
                throw new UserRecoverableAuthException("NeedPermission",
                        new Intent(Intent.ACTION_VIEW, Uri.parse(body)));
            }
            throw new GoogleAuthException(code + " " + body);
        } finally {
            connection.disconnect();
        }
    }

    /** Tokens are not cached on this side, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }
}
