/*
 * Hosts a WebView that shows the OAuth authorise page for a request token passed in by
 * KuaipanLoginActivity, then swaps that token and a verifier for an access token and stores the
 * account. onCreate reads the token and secret from the extras and loads the page.
 * KuaipanWebViewClient catches each navigation, reloads the authorise or mobilereg page, and
 * starts UserLoginTask once the first query parameter holds a usable verifier. UserLoginTask
 * fetches the access token and account name in the background, writes the account through
 * CloudServiceProxy, and its onPostExecute finishes with a result code for the launcher.
 */
package com.melrolia.cloudagent2.node.kuaipan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.node.kuaipan.util.Oauth;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

public class KuaipanLogin extends Activity {

    /**
     * Set to null in onDestroy, while onKeyDown still dereferences it, so it is only usable
     * between onCreate and onDestroy.
     */
    private WebView mWebView;
    private String TAG = "KuaipanLogin";

    /**
     * Request token and secret from the launching intent; tokenkey is appended to every page load
     * and both are handed to UserLoginTask for the exchange.
     */
    private String tokenkey = null;
    private String tokenSecret = null;

    /**
     * Base of the page the WebView shows; the request token is appended to it, and the web client
     * switches its op between authorise and mobilereg.
     */
    private String authUrl = KuaipanCloudConstants.URL_WWW + "/api.php?ac=open&op=authorise&oauth_token=";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.kuaipan_login);
        Bundle extras = this.getIntent().getExtras();
        // Both keys come from the Bundle that KuaipanLoginActivity got from Oauth.getRequestToken
        // and forwarded whole as extras.
        tokenkey = extras.getString(KuaipanCloudConstants.TOKEN);
        tokenSecret = extras.getString(KuaipanCloudConstants.TOKEN_SECRET);

        mWebView = (WebView) this.findViewById(R.id.webview);
        // Routing navigations through this client keeps every link click inside
        // shouldOverrideUrlLoading instead of letting the WebView follow it directly.
        mWebView.setWebViewClient(new KuaipanWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true);
        mWebView.requestFocus();
        // With a token of "abc" this loads URL_WWW +
        // "/api.php?ac=open&op=authorise&oauth_token=abc".
        mWebView.loadUrl(authUrl + tokenkey);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView = null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only when there is none does the default
        // handling run and end the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Splits valString by the regular expression split and returns the part at index.
     *
     * For example:
     *  getSplitValue("var1=value1&var2=value2", "&", 0) will return var1=value1
     *  getSplitValue("var1=value1&var2=value2", "&", 1) will return var2=value2
     *  getSplitValue("var1=value1", "=", 1) will return value1
     */
    private String getSplitValue(String valString, String split, int index)
    {
        // A missing part gives "", e.g. getSplitValue("value1", "=", 1); a regex metacharacter in
        // split is treated as a pattern, not a literal.
        String[] cutString = valString.split(split);
        return index < cutString.length ? cutString[index] : "";
    }
    
    private class KuaipanWebViewClient extends WebViewClient 
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            Log.v(TAG, "shouldOverrideUrlLoading: " + url);
            // URLs starting with "Kuaipan" are only logged; because the method still returns true,
            // the WebView does not open them either.
            if (url.startsWith("Kuaipan")) 
            {
                Log.v(TAG, "skip...");
            } 
            else
            {
                Log.v(TAG, "loadUrl: " + url);

                // Any URL containing "mobilereg" switches to the mobilereg op and every other URL
                // resets to authorise; either way the WebView reloads that page with the request
                // token instead of the clicked URL.
                if (url.contains("mobilereg")) {
                    authUrl = KuaipanCloudConstants.URL_WWW + "/api.php?ac=open&op=mobilereg&oauth_token=";
                    mWebView.loadUrl(authUrl + tokenkey);
                } else {
                    authUrl = KuaipanCloudConstants.URL_WWW + "/api.php?ac=open&op=authorise&oauth_token=";
                    mWebView.loadUrl(authUrl + tokenkey);
                }
                
                String oauth_verifier = "";
                // With no '?' indexOf gives -1, so substring(0) treats the whole URL as the query
                // string.
                int queryStart = url.indexOf("?");
                String returnParams = url.substring(queryStart + 1);

                // Takes the value of the first parameter as the verifier, e.g.
                // "a?oauth_verifier=xyz&oauth_token=t" gives "xyz". A URL with no parameter, or a
                // first pair without "=", gives "".
                String firstParam = KuaipanLogin.this.getSplitValue(returnParams, "&", 0);
                oauth_verifier = KuaipanLogin.this.getSplitValue(firstParam, "=", 1);
                String secondParam = KuaipanLogin.this.getSplitValue(returnParams, "&", 1);
                KuaipanLogin.this.getSplitValue(secondParam, "=", 1);
                
                // A first-parameter value of "open", or none, means the page is not a verifier
                // callback, so no token exchange starts.
                if (!oauth_verifier.isEmpty() && !oauth_verifier.equals("open")) {
                    UserLoginTask userLogin = new UserLoginTask();
                    // The order token, secret, verifier matches the params[0..2] indices read in
                    // doInBackground.
                    userLogin.execute(tokenkey, tokenSecret, oauth_verifier);
                }
            }
            // Returning true tells the WebView this method handled the URL, so it never navigates
            // there by itself.
            return true;
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
        {
             // Cancelling stops the load of any page whose certificate check fails.
             handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG, "onPageFinished: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG, "onPageStarted: " + url);
        }
        
    }
    
    /**
     * Runs the access-token exchange and account storage off the UI thread; its Boolean result
     * picks the activity's result code.
     */
    class UserLoginTask extends AsyncTask<Object, Object, Boolean> 
    {
        @Override
        protected Boolean doInBackground(Object... params) 
        {
            Boolean result = false;

            // String.valueOf turns a null param into the text "null" rather than throwing.
            String oauth_token = String.valueOf(params[0]);
            String oauth_token_secret = String.valueOf(params[1]);
            String oauth_verifier = String.valueOf(params[2]);
            
            Oauth oauth = new Oauth();
            Bundle accessToken = oauth.getAccessToken(oauth_token, oauth_token_secret, oauth_verifier);
            // A null Bundle from getAccessToken means the exchange failed, so the task reports
            // false.
            if (null != accessToken) {
                String kuaipan_access_token = accessToken.getString(KuaipanCloudConstants.ACCESS_TOKEN);
                String kuaipan_access_token_secret = accessToken.getString(KuaipanCloudConstants.ACCESS_TOKEN_SECRET);
                long kuaipan_expires_in = accessToken.getLong(KuaipanCloudConstants.EXPIRE_IN);
                
                KuaipanAccessUtils kuaipanAccess = new KuaipanAccessUtils();
                // The returned name becomes the account, display and user name and is also the key
                // for finding an earlier login.
                String account_name = kuaipanAccess.getUserInfo(kuaipan_access_token, kuaipan_access_token_secret);

                if ((null != account_name) && !"".equals(account_name) && !account_name.isEmpty())
                {
                    try {
                        // Existing accounts of this cloud type are fetched so a repeat login of
                        // the same name can be matched.
                        CloudAccountInfo[] cloudAccountInfos = new CloudServiceProxy(KuaipanLogin.this.getApplicationContext())
                                .getCloudAccountInfosByType("com.melrolia.cloudagent2.node.kuaipan");
                         
                        CloudAccountInfo changeCloudAccount = new CloudAccountInfo();
                        changeCloudAccount.accountName = account_name;
                        changeCloudAccount.displayName = account_name;
                        changeCloudAccount.userName = account_name;
                        changeCloudAccount.password = "";
                        changeCloudAccount.cloudType = "com.melrolia.cloudagent2.node.kuaipan";
                        changeCloudAccount.accessToken = kuaipan_access_token;
                        changeCloudAccount.refreshToken = "";

                        // The expiry is kept as decimal text in data1 and the token secret in
                        // data2, since the account record has no fields for them.
                        changeCloudAccount.data1 = String.valueOf(kuaipan_expires_in);
                        changeCloudAccount.data2 = kuaipan_access_token_secret;
                        
                        // Names are compared ignoring case, and every matching account is updated
                        // by its id.
                        for (CloudAccountInfo cai : cloudAccountInfos) {
                            if (null != cai.accountName
                                    && cai.accountName.equalsIgnoreCase(changeCloudAccount.accountName)) {// 已登录过此账号
                                new CloudServiceProxy(KuaipanLogin.this.getApplicationContext()).updateAccount(cai.id,
                                        changeCloudAccount);
                            }
                        }
                        
                        // This condition holds whenever the outer check passed, so addAccount runs
                        // after any updates as well.
                        if ((null != account_name || !account_name.isEmpty())
                                && (!"".equals(account_name))) {
                            new CloudServiceProxy(KuaipanLogin.this.getApplicationContext())
                                    .addAccount(changeCloudAccount);
                        }
                        
                    } catch (RemoteException e) {
                        // A RemoteException is only printed; result still becomes true below.
                        e.printStackTrace();
                    }
                    
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
            
            // return value
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean res) 
        {
            super.onPostExecute(res);
            if (res) 
            {
                // RESULT_OK means the account was stored and 1 means the exchange failed; back
                // leaves RESULT_CANCELED (0). KuaipanLoginActivity reads these under request code 0.
                KuaipanLogin.this.setResult(RESULT_OK);
                KuaipanLogin.this.finish();
            }
            else
            {
                KuaipanLogin.this.setResult(1);
                KuaipanLogin.this.finish();
            }
        }
    }
}
