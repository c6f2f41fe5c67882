/*
 * Obtains OAuth tokens from the token endpoint, either by trading an authorization code or by
 * trading a refresh token. Both methods build a form-encoded parameter map, post it through
 * SendCommandAPI, log the HTTP status and hand the raw response to SendCommandParser. A lazily
 * created shared instance is also available, but the token methods are static and create their own
 * sender and parser on each call.
 */
package com.melrolia.foxcloud.api;

import android.util.Log;

import com.melrolia.onedrive.api.TokenInfoResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthAPI extends SendCommandAPI {

    private static final String TAG = "OAuthAPI";
    private static OAuthAPI oauth = null;
    private FoxCloudClient mFoxCloudClient = new FoxCloudClient("access token input here");

    /**
     * Created on the first call and kept in a static field, so later calls return the same object.
     */
    public static OAuthAPI getInstance() {
        if (oauth == null) {
            oauth = new OAuthAPI();
        }
        return oauth;
    }

    public static void logout() {
    }

    /**
     * Sends a synchronous request to the OAuth server to exchange an authorization code for a token.
     *
     * @return the object includes the representation of token
     */
    public static TokenInfoResponse getToken(String code) {
        // Create token request
        SendCommandParser sendCommandParser = new SendCommandParser();
        // A new sender and parser are built per call, so these static methods do not touch the
        // shared instance or its client.
        SendCommandAPI sendCommandAPI = new SendCommandAPI();

        // Each form field maps to a list of values; here every list is built from one string
        // through FoxDriveArrayList.
        Map<String, List<String>> parameter = new HashMap<String, List<String>>();   //append params here
        parameter.put("code", new FoxDriveArrayList(code).getArrayList());
        parameter.put("client_id", new FoxDriveArrayList("YOUR_CLIENT_ID").getArrayList());
        parameter.put("client_secret", new FoxDriveArrayList("YOUR_CLIENT_SECRET").getArrayList());
        parameter.put("grant_type", new FoxDriveArrayList("authorization_code").getArrayList());
        parameter.put("scope", new FoxDriveArrayList("profile").getArrayList());
        // Port 17001 and path /code match the local listener in OAuthService. In the
        // authorization-code grant, the redirect URI sent here must equal the one used when the
        // code was obtained.
        parameter.put("redirect_uri", new FoxDriveArrayList("http://localhost:17001/code").getArrayList());

        // The response is logged and parsed whatever its status code, so
        // SendCommandParser.getToken alone decides how an error response is turned into a result.
        SendCommandResponse sendCommandResponse = sendCommandAPI.send("post",
                SendCommandUtility.getOAuthAddress() + "/fluffy/oauth/token", parameter, "application/x-www-form-urlencoded", "oauth", null);

        // Log HTTP status code for debug
        Log.d(TAG, "HTTP status code of getToken: " + sendCommandResponse.getHttpStatusCode());

        // Return parsed token
        return sendCommandParser.getToken(sendCommandResponse);
    }

    /**
     * Same request shape as getToken, but it uses the refresh_token grant and sends no scope or
     * redirect URI.
     */
    public static TokenInfoResponse getTokenByRefreshToken(String refreshToken) {
        // Create token request
        SendCommandParser sendCommandParser = new SendCommandParser();
        SendCommandAPI sendCommandAPI = new SendCommandAPI();

        Map<String, List<String>> parameter = new HashMap<String, List<String>>();   //append params here
        parameter.put("refresh_token", new FoxDriveArrayList(refreshToken).getArrayList());
        parameter.put("grant_type", new FoxDriveArrayList("refresh_token").getArrayList());
        parameter.put("client_id", new FoxDriveArrayList("YOUR_CLIENT_ID").getArrayList());
        parameter.put("client_secret", new FoxDriveArrayList("YOUR_CLIENT_SECRET").getArrayList());

        SendCommandResponse sendCommandResponse = sendCommandAPI.send("post",
                SendCommandUtility.getOAuthAddress() + "/fluffy/oauth/token", parameter, "application/x-www-form-urlencoded", "oauth", null);

        // Log HTTP status code for debug
        Log.d(TAG, "HTTP status code of getTokenByRefreshToken: " + sendCommandResponse.getHttpStatusCode());

        // Return parsed token
        return sendCommandParser.getToken(sendCommandResponse);
    }

}
