/*
 * Runs the Baidu OAuth sign-in on a background AsyncTask and turns the returned token into a
 * CloudAccountInfo whose name fields all hold the user name. Through CloudServiceProxy it then
 * either renews a stored Baidu account with the same name or adds a new one. The outcome becomes
 * the activity result, and the activity finishes once the task ends.
 */
package com.melrolia.cloudagent2.node.baidu;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.baidu.oauth.BaiduOAuth;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

/**
 * Signs the user in to Baidu and stores the account. Answers BaiduLoginMainActivity with 0 when
 * the account is stored, 1 when the sign-in or the storing failed, and 102 when the user leaves
 * before the sign-in ends.
 */
public class BaiduLogin extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baidu_login_activity);
        // Set before the task starts, so the result stays 102 if the user leaves before
        // onPostExecute replaces it.
        setResult(102);
        new UserLoginTask().execute();
    }

    class UserLoginTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // signIn blocks until it returns, which is why it runs in doInBackground rather than
            // on the main thread.
            BaiduOAuth.Token token = new BaiduOAuth().signIn();
            // No token, no access token or no user name counts as a failed sign-in.
            if (token == null || token.accessToken == null || token.userName == null) {
                return 1;
            }
            CloudAccountInfo account = new CloudAccountInfo();
            account.accountName = token.userName;
            account.displayName = token.userName;
            account.userName = token.userName;
            account.password = "";
            account.cloudType = "com.melrolia.cloudagent2.node.baidu";
            account.accessToken = token.accessToken;
            // The same root path that BaiduCloudService's FileListUtil uses.
            account.serverAddr = "/apps/Contacts_App";
            try {
                CloudServiceProxy proxy = new CloudServiceProxy(getApplicationContext());
                // Signing in again to a stored account renews its token.
                for (CloudAccountInfo stored : proxy.getCloudAccountInfosByType(account.cloudType)) {
                    // The match ignores case, so "Name" and "name" are treated as the same stored
                    // account.
                    if (account.accountName.equalsIgnoreCase(stored.accountName)) {
                        // Only the first match is updated, and updateAccount's boolean becomes the
                        // result 0 or 1.
                        return proxy.updateAccount(stored.id, account) ? 0 : 1;
                    }
                }
                // A positive id from addAccount means the new account was stored.
                return proxy.addAccount(account) > 0 ? 0 : 1;
            } catch (RemoteException e) {
                e.printStackTrace();
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 0 or 1 here replaces the 102 set in onCreate.
            setResult(result);
            finish();
        }
    }
}
