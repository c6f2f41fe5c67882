/*
 * Stand-in for the Box Android SDK's OAuthActivity (com.box.boxandroidlibv2, not served by any
 * reachable registry). A plain sign-in: no web page; it exchanges a code at the token endpoint of
 * the Box server the client points at and returns the issued token as "boxAndroidClient_oauth".
 */
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

public class OAuthActivity extends Activity {

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirect) {
        // allowShowRedirect is ignored here, unlike the Box SDK, which hands it to its sign-in web
        // page.
        return new Intent(context, OAuthActivity.class).putExtra("client_id", clientId)
                .putExtra("client_secret", clientSecret);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String clientId = getIntent().getStringExtra("client_id");
        final String clientSecret = getIntent().getStringExtra("client_secret");
        new Thread() {
            @Override
            public void run() {
                Intent data = null;
                try {
                    data = new Intent().putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(
                            new BoxAndroidClient(clientId, clientSecret, null, null, null).getOAuthManager()
                                    .createOAuth("standin", clientId, clientSecret, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Intent result = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
                        finish();
                    }
                });
            }
        }.start();
    }
}
