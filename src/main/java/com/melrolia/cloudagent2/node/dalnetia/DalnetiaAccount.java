package com.melrolia.cloudagent2.node.dalnetia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * One Dalnetia user: the credentials of the navigator's system account, the access token the auth
 * server issues for them and this phone's client id, and the access point of the user's device
 * that the gateway hands out. Linked once an access point is known.
 */
public class DalnetiaAccount {
    private static final String TAG = "DalnetiaAccount";

    public String account;
    public String username;
    public String password;
    public String accessToken;
    public String clientId;
    /**
     * This starts at -1, and the navigator constructor passes that -1 to refreshAccessToken.
     */
    public long cloudAgentAccountId = -1;
    public final AccessPointManager accessPointManager = new AccessPointManager();

    /** Signs in with the account the navigator keeps in the system's account manager. */
    public DalnetiaAccount(Context context, String clientId) {
        this.clientId = clientId;
        Account[] accounts = AccountManager.get(context).getAccountsByType(DalnetiaCloudConstants.DALNETIA_ACCOUNT_TYPE);
        // Only the first navigator account is used. With none, there is no token and no access
        // point, so the account is not linked.
        if (accounts.length > 0) {
            account = accounts[0].name;
            username = accounts[0].name;
            refreshAccessToken(context, cloudAgentAccountId);
        } else {
            Log.w(TAG, "no navigator account");
        }
    }

    /** The session of a stored account, with its last access token. */
    public DalnetiaAccount(Context context, CloudAccountInfo info, String clientId) {
        this.clientId = clientId;
        account = info.accountName;
        username = info.userName;
        password = info.password;
        accessToken = info.accessToken;
        // The access point is looked up again with the stored token; a refused token leaves the
        // account unlinked until refreshAccessToken.
        accessPointManager.update(accessToken);
    }

    public boolean isLinked() {
        return accessPointManager.getAddress() != null;
    }

    /** The base address of the user's device, e.g. http://host:port. */
    public String getAccessPoint() {
        return accessPointManager.getAddress();
    }

    /**
     * Signs in again, with the password of the navigator's account of this user (the agent does
     * not hand stored passwords back), for a new access token (null when refused), and asks again
     * for the access point.
     */
    public void refreshAccessToken(Context context, long accountId) {
        AccountManager manager = AccountManager.get(context);
        // This is cleared first, so a user with no matching navigator account signs in with a null
        // password.
        password = null;
        for (Account navigatorAccount : manager.getAccountsByType(DalnetiaCloudConstants.DALNETIA_ACCOUNT_TYPE)) {
            // Names must match exactly, including case.
            if (navigatorAccount.name.equals(username)) {
                password = manager.getPassword(navigatorAccount);
            }
        }
        String token = null;
        try {
            JSONObject login = new JSONObject().put("username", username).put("password", password)
                    .put("clientId", clientId);
            // There are two steps: the login answer's token is exchanged for the access token.
            JSONObject loginResult = request(DalnetiaCloudConstants.API_LOGIN, "POST", null, login);
            if (loginResult != null) {
                JSONObject tokenResult = request(DalnetiaCloudConstants.API_ACCESSTOKEN, "POST",
                        loginResult.getString("token"), null);
                if (tokenResult != null) {
                    token = tokenResult.getString("accessToken");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "refreshAccessToken()", e);
        }
        // Any failure leaves accessToken null, and update(null) then clears the access point.
        accessToken = token;
        accessPointManager.update(token);
    }

    /** The JSON answer of an auth or gateway call, or null unless it answers 200. */
    private static JSONObject request(String url, String method, String token, JSONObject body) {
        HttpURLConnection conn = DalnetiaHttpUtils.infoRequest(url, method, token, body);
        try {
            if (conn != null && conn.getResponseCode() == DalnetiaCloudConstants.STATUS_SUCCESS) {
                return new JSONObject(DalnetiaHttpUtils.readResponseToString(conn));
            }
            Log.w(TAG, url + " failed: " + (conn == null ? "no connection" : conn.getResponseCode()));
        } catch (Exception e) {
            Log.w(TAG, url, e);
        }
        return null;
    }

    /** The access points the gateway lists for the user's first device; the first one is used. */
    public static class AccessPointManager {
        /**
         * volatile, so a reader on another thread sees the latest address.
         */
        private volatile String mAddress;

        public String getAddress() {
            return mAddress;
        }

        void update(String accessToken) {
            String address = null;
            try {
                JSONObject devices = accessToken == null ? null
                        : request(DalnetiaCloudConstants.API_DEVICES, "GET", accessToken, null);
                if (devices != null) {
                    // Only the first device and its first access point are used; an empty list
                    // throws and leaves the address null.
                    String deviceId = devices.getJSONArray("devices").getJSONObject(0).getString("id");
                    JSONObject points = request(String.format(DalnetiaCloudConstants.API_ACCESSPOINT, deviceId),
                            "GET", accessToken, null);
                    if (points != null) {
                        address = points.getJSONArray("accessPoints").getJSONObject(0).getString("address");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "update()", e);
            }
            // This is always written, so a failed update clears any earlier address.
            mAddress = address;
        }
    }
}
