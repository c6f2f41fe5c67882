package com.melrolia.cloudagent2.node.foxdriver;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.foxcloud.api.FoxCloudClient;
import com.melrolia.foxcloud.api.OAuthAPI;
import com.melrolia.foxcloud.api.OAuthService;
import com.melrolia.foxcloud.api.SendCommandUtility;
import com.melrolia.foxcloud.api.UserInfoResponse;
import com.melrolia.onedrive.api.TokenInfoResponse;

/**
 * Shows FoxCloud's OAuth sign-in page. Its code comes back to http://localhost:17001/code, caught
 * either by the web view or, when a browser opens it, by OAuthService listening on that port.
 * OAuthAPI exchanges the code, the user's info is read, and the account is stored as
 * FoxCloudAccessUtility reads it: Accesstoken, Refreshtoken, data1 = expiry in epoch milliseconds
 * and data2 = the largest file the user may upload.
 */
public class FoxDriverLoginActivity extends Activity implements OAuthService.AresServerListener {
    /**
     * Accounts are stored and looked up with the provider's authority as their cloud type.
     */
    private static final String CLOUD_TYPE = FoxDriverProvider.AUTHORITY;
    /**
     * Must equal the redirect_uri sent in the authorize URL and the address OAuthService listens
     * on.
     */
    private static final String REDIRECT_URI = "http://localhost:17001/code";
    private OAuthService mOAuthService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foxcloud_login_activity);
        mOAuthService = new OAuthService(this);
        // Started before the page loads, so a code that reaches a browser is already being
        // listened for.
        mOAuthService.StartService();
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match, so the redirect still matches with its query string attached.
                // Returning true keeps the web view from loading the local address.
                if (url.startsWith(REDIRECT_URI)) {
                    // A redirect without a code parameter passes null on.
                    receiveCodeData(Uri.parse(url).getQueryParameter("code"));
                    return true;
                }
                return false;
            }
        });
        // The redirect URI is percent-encoded because it travels as a query value.
        webView.loadUrl(SendCommandUtility.getOAuthAddress()
                + "/fluffy/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID&scope=profile&redirect_uri="
                + Uri.encode(REDIRECT_URI));
    }

    @Override
    protected void onDestroy() {
        // Stops the listener even if no code ever arrived.
        mOAuthService.StopService();
        super.onDestroy();
    }

    /** Called on OAuthService's thread or the main one. */
    @Override
    public void receiveCodeData(final String code) {
        // OAuthService may call from its own thread, and the AsyncTask has to be started on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOAuthService.StopService();
                new LoginTask().execute(code);
            }
        });
    }

    /** Gets the tokens and the user, then adds the account or updates the same user's one. */
    class LoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... code) {
            TokenInfoResponse token = OAuthAPI.getToken(code[0]);
            // A nonzero error code ends the login before the user is read.
            if (token.getSimplefiedResponse().getErrorCode() != 0) {
                return false;
            }
            UserInfoResponse user = new FoxCloudClient(token.getAccessToken()).getUserInfo();
            if (user.getSimplefiedResponse().getErrorCode() != 0) {
                return false;
            }
            CloudAccountInfo account = new CloudAccountInfo();
            account.accountName = user.getName();
            account.displayName = user.getDisplayName();
            account.userName = user.getName();
            // No password is kept; later calls rely on the tokens.
            account.password = "";
            account.cloudType = CLOUD_TYPE;
            account.accessToken = token.getAccessToken();
            account.refreshToken = token.getRefreshToken();
            // FoxCloud gives expires_in in milliseconds; FoxCloudAccessUtility stores it the same way.
            account.data1 = Long.toString(System.currentTimeMillis() + token.getExpires());
            account.data2 = Long.toString(user.getLimitOfUpload());
            try {
                CloudServiceProxy proxy = new CloudServiceProxy(getApplicationContext());
                // Matching on accountName makes a repeat sign-in by the same user replace its
                // tokens instead of adding a second row.
                for (CloudAccountInfo existing : proxy.getCloudAccountInfosByType(CLOUD_TYPE)) {
                    if (account.accountName.equals(existing.accountName)) {
                        return proxy.updateAccount(existing.id, account);
                    }
                }
                // The result is taken as the new row id; a negative value counts as failure.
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
            // RESULT_OK only when the account was added or updated.
            setResult(success ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
