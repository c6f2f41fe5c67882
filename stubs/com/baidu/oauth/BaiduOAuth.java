/*
 * Stand-in for Baidu's OAuth sign-in, which no reachable registry serves: no password page; it
 * issues an access token for the store's user (the system user the run belongs to). The PCS
 * stand-in accepts only tokens issued here; any other token counts as expired.
 */
package com.baidu.oauth;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaiduOAuth {
    private static final Set<String> sIssued = ConcurrentHashMap.newKeySet();

    public static class Token {
        public String accessToken;
        public String userName;
    }

    public Token signIn() {
        Token token = new Token();
        token.accessToken = UUID.randomUUID().toString();
        token.userName = System.getProperty("user.name");
        sIssued.add(token.accessToken);
        return token;
    }

    public static boolean isValid(String accessToken) {
        return accessToken != null && sIssued.contains(accessToken);
    }
}
