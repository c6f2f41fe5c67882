/*
 * The login button creates an AndroidAuthSession in mSession and sends the user to the sign-in
 * page. Control comes back through onResume, which runs every time the activity returns to the
 * foreground. Only when mSession exists and reports success does onResume finish the session and
 * write the token pair to shared preferences. It then hands the session, wrapped in a DropboxAPI,
 * to AddAccountTask. That task runs addAccount on a worker thread and closes the activity once the
 * call returns.
 */
package com.melrolia.cloudagent2.node.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.melrolia.cloudagent2.R;

/**
 * Signs in through the SDK's AndroidAuthSession, keeps the OAuth2 token where
 * DropboxCloudService.buildSession reads it, and adds or updates the account.
 */
public class DropboxCloudLoginActivity extends Activity {

    /**
     * Null until the login button is pressed, so the onResume that follows onCreate does nothing.
     */
    private AndroidAuthSession mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_login_activity);
        findViewById(R.id.btn_login).setOnClickListener(mListener);
        findViewById(R.id.btn_cancel).setOnClickListener(mListener);
        findViewById(R.id.btn_register).setOnClickListener(mListener);
    }

    /**
     * The sign-in page returns here; a successful one is finished and saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A sign-in that was cancelled or failed leaves the activity open, so the user can press
        // login again.
        if (mSession != null && mSession.authenticationSuccessful()) {
            mSession.finishAuthentication();
            SharedPreferences.Editor edit = getSharedPreferences(DropboxCloudConstants.ACCOUNT_PREFS_NAME, 0).edit();
            // The key slot gets the fixed "oauth2:" value and the secret slot gets the token
            // itself.
            edit.putString(DropboxCloudConstants.PREF_ACCESS_KEY, "oauth2:");
            edit.putString(DropboxCloudConstants.PREF_ACCESS_SECRET, mSession.getOAuth2AccessToken());
            // commit() writes synchronously, so both values are on disk before the task below
            // starts.
            edit.commit();
            new AddAccountTask().execute(new DropboxAPI<AndroidAuthSession>(mSession));
        }
    }

    private final View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_login:
                // Each press replaces any earlier session, so onResume only ever checks the newest
                // attempt.
                mSession = new AndroidAuthSession(new AppKeyPair(DropboxCloudConstants.APP_KEY, DropboxCloudConstants.APP_SECRET));
                // This leaves the activity for the sign-in page, and the result is read in
                // onResume.
                mSession.startOAuth2Authentication(DropboxCloudLoginActivity.this);
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_register:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DropboxCloudConstants.REGISTER_PAGE)));
                break;
            default:
                break;
            }
        }
    };

    /**
     * addAccount calls the cloud and the agent, so it runs off the main thread; the activity
     * closes when it ends.
     */
    class AddAccountTask extends AsyncTask<DropboxAPI<?>, Void, Void> {
        @Override
        protected Void doInBackground(DropboxAPI<?>... api) {
            // The application context is used here, so the background work does not hold on to
            // this activity.
            new DropboxAccessUtils(getApplicationContext(), api[0]).addAccount();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after addAccount returns, without checking its outcome.
            finish();
        }
    }
}
