package com.melrolia.cloudagent2.node.onedrive;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.onedrive.api.OAuthAPI;
import com.melrolia.onedrive.api.OneDriveClient;
import com.melrolia.onedrive.api.SendCommandUtility;
import com.melrolia.onedrive.api.TokenInfoResponse;
import com.melrolia.onedrive.api.UserInfoResponse;

/**
 * Shows Live's sign-in page, exchanges the code it ends with for tokens at Live's OAuth token
 * endpoint, reads the user and stores the account as OneDriveAccessUtility reads it: Accesstoken,
 * Refreshtoken and data1 = expiry in epoch milliseconds.
 */
public class OneDriveLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onedrive_login_activity);
        WebView webView = (WebView) findViewById(R.id.onedrive_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The sign-in page ends by redirecting to REDIRECT_URL with the code (or an
                // error); that page is never loaded.
                if (url.startsWith(SendCommandUtility.REDIRECT_URL)) {
                    new LoginTask().execute(Uri.parse(url).getQueryParameter("code"));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(OneDriveConstants.AUTHORIZE_URL + "?client_id=" + SendCommandUtility.CLIENT_ID
                + "&scope=" + Uri.encode(TextUtils.join(" ", OneDriveConstants.SCOPES))
                + "&response_type=code&redirect_uri=" + Uri.encode(SendCommandUtility.REDIRECT_URL));
    }

    /** Gets the tokens and the user, then adds the account or updates the same user's one. */
    class LoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... code) {
            if (code[0] == null) {
                return false;
            }
            TokenInfoResponse token = OAuthAPI.getToken(code[0]);
            if (token.getSimplefiedResponse().getErrorCode() != 0) {
                return false;
            }
            UserInfoResponse user = new OneDriveClient(token.getAccessToken()).getUserInfo();
            if (user.getSimplefiedResponse().getErrorCode() != 0) {
                return false;
            }
            CloudAccountInfo account = new CloudAccountInfo();
            // The parser keeps Live's user id under getName() and the user's name under
            // getDisplayName().
            account.accountName = user.getDisplayName();
            account.displayName = user.getDisplayName();
            account.userName = user.getName();
            account.password = "";
            account.cloudType = OneDriveConstants.CLOUD_TYPE;
            account.accessToken = token.getAccessToken();
            account.refreshToken = token.getRefreshToken();
            // expires_in is in seconds.
            account.data1 = Long.toString(System.currentTimeMillis() + token.getExpires() * 1000);
            try {
                CloudServiceProxy proxy = new CloudServiceProxy(getApplicationContext());
                for (CloudAccountInfo existing : proxy.getCloudAccountInfosByType(OneDriveConstants.CLOUD_TYPE)) {
                    if (account.userName.equals(existing.userName)) {
                        return proxy.updateAccount(existing.id, account);
                    }
                }
                return proxy.addAccount(account) >= 0;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(getApplicationContext(), R.string.toast_message_login_fail, Toast.LENGTH_SHORT).show();
            }
            setResult(success ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
