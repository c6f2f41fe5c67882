package com.melrolia.cloudagent2.node.kanbox;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.node.util.HttpConnectionBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Shows Kanbox's OAuth sign-in page, exchanges the code it returns for a token, reads the
 * account's info and hands both to KanboxAccessUtil.addAccount.
 */
public class KanboxLoginActivity extends Activity {

    private static final String TAG = "KanboxLoginActivity";
    // The sign-in host; the system property kanbox.api points it at another server.
    private static final String AUTH_HOST = System.getProperty("kanbox.api", "https://auth.kanbox.com");
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String REDIRECT_URI = "kanbox://oauth_callback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kanbox_login_activity_web);
        WebView webView = (WebView) findViewById(R.id.loginweb);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new KanboxWebViewClient());
        webView.loadUrl(AUTH_HOST + "/0/auth?response_type=code&client_id=" + CLIENT_ID
                + "&platform=android&redirect_uri=" + Uri.encode(REDIRECT_URI));
    }

    private class KanboxWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The sign-in page ends by redirecting to REDIRECT_URI with the code; that page is
            // never loaded.
            if (url.startsWith(REDIRECT_URI)) {
                new LoginTask().execute(Uri.parse(url).getQueryParameter("code"));
                return true;
            }
            return false;
        }
    }

    private static JSONObject readJson(HttpURLConnection conn) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return new JSONObject(sb.toString());
    }

    /**
     * Gets the token for the code and the account's info; true once the account is handed on.
     */
    class LoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpConnectionBuilder tokenRequest = new HttpConnectionBuilder(
                        HttpConnectionBuilder.METHOD_POST, AUTH_HOST + "/0/token");
                tokenRequest.addParam("grant_type", "authorization_code");
                tokenRequest.addParam("client_id", CLIENT_ID);
                tokenRequest.addParam("client_secret", CLIENT_SECRET);
                tokenRequest.addParam("code", params[0]);
                tokenRequest.addParam("redirect_uri", REDIRECT_URI);
                JSONObject token = readJson(tokenRequest.connect(null));

                KanboxAccount acc = new KanboxAccount();
                acc.accessToken = token.getString("access_token");
                acc.refreshToken = token.optString("refresh_token");
                JSONObject info = readJson(KanboxHttpUtils.infoRequest(
                        KanboxAccessUtil.API_HOST + "/0/info", "GET", acc.accessToken, null));
                acc.email = info.optString("email");
                acc.phone = info.optString("phone");
                // addAccount matches an existing account on email or phone, so the name is one
                // of them.
                acc.username = acc.email.isEmpty() ? acc.phone : acc.email;
                acc.quota_all = Long.toString(info.getLong("spaceQuota"));
                acc.quota_used = Long.toString(info.getLong("spaceUsed"));
                new KanboxAccessUtil(getApplicationContext()).addAccount(acc);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "login failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(getApplicationContext(), R.string.error_msg_login_fail,
                        Toast.LENGTH_SHORT).show();
            }
            setResult(success ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
