/*
 * Offers login, cancel and register buttons; login runs the VDisk SDK's authorize flow, and its
 * result bundle becomes a CloudAccountInfo that is stored with the agent through CloudServiceProxy
 * on a background thread. An account whose name matches a stored account of the same cloud type,
 * ignoring case, is updated in place; otherwise a new one is added. The screen closes after
 * storing, whether it worked or not, with a toast on failure. Portrait and landscape use separate
 * layouts with their own button ids, so the click listener matches both sets.
 */
package com.melrolia.cloudagent2.node.sinavdisk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixsalix.android.VDiskAuthSession;
import com.ixsalix.android.VDiskDialogListener;
import com.ixsalix.net.session.AppKeyPair;
import com.ixsalix.net.session.Session;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

/**
 * Signs in through the VDisk SDK's session and stores the account as SinaVDiskAccessUtility reads
 * it: Accesstoken, Refreshtoken and data1 = expiry in epoch milliseconds.
 */
public class SinaVDiskLoginMainActivity extends Activity {
    /**
     * Same string as SinaVDiskProvider.AUTHORITY; accounts are stored and looked up under this
     * cloud type, so accounts stored under an old value would no longer be found by
     * getCloudAccountInfosByType here.
     */
    private static final String CLOUD_TYPE = "com.melrolia.cloudagent2.node.sinavdisk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so initUI also reattaches the listener to the new
        // buttons.
        initUI();
    }

    private void initUI() {
        Button btnLogin;
        Button btnCancel;
        Button btnRegister;
        // Chooses the layout by the current orientation; the landscape layout uses the land_ ids,
        // and mListener handles both id sets.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.land_sinavdisk_login_main_activity);
            btnLogin = (Button) findViewById(R.id.land_btn_login);
            btnCancel = (Button) findViewById(R.id.land_btn_cancel);
            btnRegister = (Button) findViewById(R.id.land_btn_register);
        } else {
            setContentView(R.layout.sinavdisk_login_main_activity);
            btnLogin = (Button) findViewById(R.id.btn_login);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnRegister = (Button) findViewById(R.id.btn_register);
        }
        btnLogin.setOnClickListener(mListener);
        btnCancel.setOnClickListener(mListener);
        btnRegister.setOnClickListener(mListener);
    }

    private final View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_login:
            case R.id.land_btn_login:
                // A new session is built on each click; APP_FOLDER access fits the provider's
                // server root "/", the app folder.
                VDiskAuthSession session = new VDiskAuthSession(new AppKeyPair("YOUR_SINAVDISK_APP_KEY",
                        "YOUR_SINAVDISK_APP_SECRET"), Session.AccessType.APP_FOLDER);
                // Only onComplete is overridden, so nothing is stored unless authorization
                // completes.
                session.authorize(SinaVDiskLoginMainActivity.this, new VDiskDialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        new AddAccountTask().execute(values);
                    }
                });
                break;
            case R.id.btn_cancel:
            case R.id.land_btn_cancel:
                finish();
                break;
            case R.id.btn_register:
            case R.id.land_btn_register:
                // Opens the sign-up page in a browser; this activity stays open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vdisk.weibo.com/")));
                break;
            default:
                break;
            }
        }
    };

    /** The agent's calls block, so the account is stored off the main thread; then the screen closes. */
    class AddAccountTask extends AsyncTask<Bundle, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Bundle... values) {
            String name = values[0].getString("user_name");
            CloudAccountInfo account = new CloudAccountInfo();
            account.accountName = name;
            account.displayName = name;
            account.userName = name;
            account.password = "";
            account.cloudType = CLOUD_TYPE;
            account.accessToken = values[0].getString("access_token");
            account.refreshToken = values[0].getString("refresh_token");
            // expires_in is an absolute time in epoch seconds, kept in milliseconds.
            account.data1 = String.valueOf(Long.parseLong(values[0].getString("expires_in")) * 1000);
            try {
                CloudServiceProxy proxy = new CloudServiceProxy(getApplicationContext());
                // Logging in again with the same name refreshes that account's tokens under its
                // existing id instead of adding a duplicate.
                for (CloudAccountInfo existing : proxy.getCloudAccountInfosByType(CLOUD_TYPE)) {
                    if (name.equalsIgnoreCase(existing.accountName)) {
                        // Returns on the first match only.
                        return proxy.updateAccount(existing.id, account);
                    }
                }
                // addAccount returns the new row id; a negative value counts as failure.
                return proxy.addAccount(account) >= 0;
            } catch (RemoteException e) {
                e.printStackTrace();
                // A bind failure, a 20-second connect timeout or a lost connection in the proxy
                // ends up here and is reported as a failed login.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(getApplicationContext(), getText(R.string.toast_message_login_fail),
                        Toast.LENGTH_SHORT).show();
            }
            // Finishes on success and on failure alike.
            finish();
        }
    }
}
