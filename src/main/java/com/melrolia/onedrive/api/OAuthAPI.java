/*
 * Fills the form parameters of an OAuth token request, for a code exchange or a refresh, and
 * passes both through requestToken, which adds the client credentials, posts the form and hands
 * the response to SendCommandParser.
 */
package com.melrolia.onedrive.api;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets tokens from Live's OAuth token endpoint, for a sign-in code or a refresh token.
 */
public class OAuthAPI {
    private static final String TAG = "OAuthAPI";

    public static TokenInfoResponse getToken(String code) {
        Map<String, List<String>> parameter = new HashMap<String, List<String>>();
        parameter.put("code", new OneDriveArrayList(code).getArrayList());
        parameter.put("grant_type", new OneDriveArrayList("authorization_code").getArrayList());
        return requestToken(parameter);
    }

    public static TokenInfoResponse getTokenByRefreshToken(String refreshToken) {
        Map<String, List<String>> parameter = new HashMap<String, List<String>>();
        parameter.put("refresh_token", new OneDriveArrayList(refreshToken).getArrayList());
        parameter.put("grant_type", new OneDriveArrayList("refresh_token").getArrayList());
        return requestToken(parameter);
    }

    /**
     * Adds the client fields to the caller's map in place, so each caller passes a fresh map. The
     * OAuth command type makes the path a full URL, and the null token means no Authorization
     * header is sent.
     */
    private static TokenInfoResponse requestToken(Map<String, List<String>> parameter) {
        parameter.put("client_id", new OneDriveArrayList(SendCommandUtility.CLIENT_ID).getArrayList());
        parameter.put("client_secret", new OneDriveArrayList(SendCommandUtility.CLIENT_SECRET).getArrayList());
        parameter.put("redirect_uri", new OneDriveArrayList(SendCommandUtility.REDIRECT_URL).getArrayList());
        SendCommandResponse response = new SendCommandAPI().send(SendCommandUtility.CMD_POST,
                SendCommandUtility.OAUTH_SERVER, parameter, SendCommandUtility.CONTENT_TYPE_FORM,
                SendCommandUtility.OAUTH_COMMAND_TYPE, null);
        Log.d(TAG, "HTTP status code of token request: " + response.getHttpStatusCode());
        // A call that got no answer arrives with status IO_EXCEPTION and no body; the parser
        // decides the result.
        return new SendCommandParser().getToken(response);
    }
}
