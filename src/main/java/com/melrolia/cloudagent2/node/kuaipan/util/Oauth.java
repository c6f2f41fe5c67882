package com.melrolia.cloudagent2.node.kuaipan.util;

import android.os.Bundle;
import android.util.Base64;

import com.melrolia.cloudagent2.node.kuaipan.KuaipanCloudConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kuaipan's OAuth 1.0 sign-in (request token, access token) and the HMAC-SHA1 signing of every call.
 */
public class Oauth {
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The request token and its secret; an empty Bundle when the server gives none. */
    public Bundle getRequestToken() {
        Bundle bundle = new Bundle();
        JSONObject json = call(signedUrl("GET", KuaipanCloudConstants.URL_REQUEST_TOKEN, CONSUMER_KEY, CONSUMER_SECRET, null, null));
        if (json != null) {
            bundle.putString(KuaipanCloudConstants.TOKEN, json.optString("oauth_token"));
            bundle.putString(KuaipanCloudConstants.TOKEN_SECRET, json.optString("oauth_token_secret"));
        }
        return bundle;
    }

    /** Exchanges the authorised request token and its verifier; null when the server refuses. */
    public Bundle getAccessToken(String token, String tokenSecret, String verifier) {
        JSONObject json = call(signedUrl("GET", KuaipanCloudConstants.URL_ACCESS_TOKEN, CONSUMER_KEY, CONSUMER_SECRET, token, tokenSecret,
                "oauth_verifier", verifier));
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KuaipanCloudConstants.ACCESS_TOKEN, json.optString("oauth_token"));
        bundle.putString(KuaipanCloudConstants.ACCESS_TOKEN_SECRET, json.optString("oauth_token_secret"));
        bundle.putLong(KuaipanCloudConstants.EXPIRE_IN, json.optLong("expires_in"));
        return bundle;
    }

    private static JSONObject call(String url) {
        try {
            HttpResponseData rep = HttpUtils.response(HttpUtils.open(url));
            return rep.getStatusCode() == 200 ? new JSONObject(rep.getJSONData()) : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * The url with the call's parameters (name, value pairs) and the OAuth ones, signed with
     * HMAC-SHA1 over the method, the url and the sorted parameters.
     */
    static String signedUrl(String method, String url, String consumerKey, String consumerSecret, String token, String tokenSecret,
            Object... params) {
        Map<String, String> sorted = new TreeMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            sorted.put(encode(String.valueOf(params[i])), encode(String.valueOf(params[i + 1])));
        }
        sorted.put("oauth_consumer_key", encode(consumerKey));
        sorted.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
        sorted.put("oauth_signature_method", "HMAC-SHA1");
        sorted.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        sorted.put("oauth_version", "1.0");
        if (token != null) {
            sorted.put("oauth_token", encode(token));
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        String base = method + "&" + encode(url) + "&" + encode(query.toString());
        String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
            return url + "?" + query + "&oauth_signature=" + encode(signature);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 signs. */
    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
