/*
 * Shows one cloud account's name and storage usage as a preference list, and lets the user log out
 * of that account. onCreate looks the account up by the "accountId" intent extra, builds a screen
 * whose usage row reads the loading text, and starts GetQuotaRunnable on a background thread. Its
 * service callbacks store the result in mStorageList and post updatePreference to the UI thread,
 * which rebuilds the rows. The logout button asks for confirmation, shows a progress dialog and
 * runs LogoutRunnable; that callback dismisses the dialog and finishes with RESULT_CODE_LOGOUT.
 * getFileSizeString and getStorageUsageString turn byte counts into the usage summary text.
 */
package com.melrolia.cloudagent2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.CloudSettings;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.StorageQuota;

import java.text.DecimalFormat;

public class AccountDetailActivity extends PreferenceActivity {
    private static final String TAG = "AccountDetailActivity";
    /**
     * Result code set by the logout callback before finishing; AccountListActivity compares
     * against it to decide whether to recheck the remaining accounts.
     */
    public static final int RESULT_CODE_LOGOUT = 10;
    private Context mContext;
    public CloudAccountInfo mAccountInfo;
    private ProgressDialog mProgressDialog;
    /**
     * Stays null until a quota callback arrives, and updatePreference shows the loading row while
     * it is null; it is written from the callback and read on the UI thread.
     */
    private StorageQuota[] mStorageList = null; // keep the storage list for retrieving

    private static final long SIZE_IN_KB = 1024;
    private static final long SIZE_IN_MB = SIZE_IN_KB * 1024;
    private static final long SIZE_IN_GB = SIZE_IN_MB * 1024;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // get item data from intent
        final long accountId = getIntent().getLongExtra("accountId", -1);
        mAccountInfo = CloudNodeUtil.getCloudAccount(mContext, accountId);
        // A null result ends the activity before any layout, listener or thread is set up.
        if (mAccountInfo == null) {
            Log.e(TAG, "onCreate(): Error, cannot find account " + accountId);
            finish();
        } else {
            setContentView(R.layout.account_list_detail);
            // The initial screen is built before the quota thread starts, so the usage row shows
            // the loading text until a callback replaces it.
            setPreferenceScreen(createPreference());
            // prepare action bar
            getActionBar().setTitle(mAccountInfo.cloudNodeInfo.cloudName);
            getActionBar().setIcon(mAccountInfo.cloudNodeInfo.getIcon(mContext));
            // prepare logout button
            Button btnLogout = (Button) findViewById(R.id.btn_logout);
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "request logout");
                    final AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    adb.setTitle(R.string.account_logout_dialog_title);
                    adb.setMessage(R.string.account_logout_dialog_message);
                    adb.setPositiveButton(R.string.okay_action,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is kept in a field so the logout callback in
                                    // LogoutRunnable can dismiss it later.
                                    mProgressDialog = showProgressDialog(
                                            mContext, getString(R.string.account_detail_wait));
                                    // The logout request runs off the UI thread; the activity only
                                    // finishes when the service answers through resLogoutCloud.
                                    new Thread(
                                            new LogoutRunnable()).start();
                                }
                            });
                    adb.setNegativeButton(R.string.cancel_action, null);
                    adb.show();
                }
            });
            // get storage usage info
            new Thread(new GetQuotaRunnable()).start();
        }

    }

    /**
     * Builds the first two-row screen; the usage row uses the same key as the single-storage row
     * that updatePreference builds later.
     */
    private PreferenceScreen createPreference() {
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

        // preference for account name
        Preference prefAccountName = new Preference(this);
        prefAccountName.setKey("pref_account_name");
        prefAccountName.setTitle(R.string.account_detail_account);
        prefAccountName.setSummary(mAccountInfo.displayName);
        root.addPreference(prefAccountName);

        // preference for storage usage
        Preference prefAccoutnUsage = new Preference(this);
        prefAccoutnUsage.setKey("pref_account_usage");
        prefAccoutnUsage.setTitle(R.string.account_detail_usage);
        prefAccoutnUsage.setSummary(R.string.account_detail_loaing);
        root.addPreference(prefAccoutnUsage);
        return root;
    }

    /**
     * Rebuilds the current screen in place from mStorageList, and removeAll clears earlier rows so
     * repeated callbacks don't pile up duplicates. An empty array goes to the else branch, whose
     * loop runs zero times, so only the name row is left. Its caller ignores the returned screen.
     */
    private PreferenceScreen updatePreference() {
        // get or create preference screen
        PreferenceScreen root = this.getPreferenceScreen();
        if (root == null) {
            root = this.getPreferenceManager().createPreferenceScreen(this);
        }
        root.removeAll();

        // preference for account name
        Preference prefAccountName = new Preference(this);
        prefAccountName.setKey("pref_account_name");
        prefAccountName.setTitle(R.string.account_detail_account);
        prefAccountName.setSummary(mAccountInfo.displayName);
        root.addPreference(prefAccountName);

        // preference for storage usage
        // new storage usage string
        if (mStorageList == null) {
            Preference prefAccoutnUsage = new Preference(this);
            prefAccoutnUsage.setKey("pref_account_usage");
            prefAccoutnUsage.setTitle(R.string.account_detail_usage);
            prefAccoutnUsage.setSummary(R.string.account_detail_loaing);
            root.addPreference(prefAccoutnUsage);
        } else if (mStorageList.length == 1) {
            String accountSummary = getStorageUsageString(mStorageList[0].usedSize, mStorageList[0].totalSize);
            Preference prefAccoutnUsage = new Preference(mContext);
            prefAccoutnUsage.setKey("pref_account_usage");
            prefAccoutnUsage.setTitle(R.string.account_detail_usage);
            prefAccoutnUsage.setSummary(accountSummary);
            root.addPreference(prefAccoutnUsage);
        }
        else {

            // Several storages get one row each, numbered from 0 with the storage name, e.g. the
            // second gets the title "<usage> 1 (name)" and the key pref_account_usage1.
            for (int x = 0; x < mStorageList.length; x++) {
                String accountUsageTitle = getString(R.string.account_detail_usage) + " " + x + " (" + mStorageList[x].storageName + ")";
                String accountSummary = getStorageUsageString(mStorageList[x].usedSize, mStorageList[x].totalSize);
                Preference prefAccoutnUsage = new Preference(mContext);
                prefAccoutnUsage.setKey("pref_account_usage" + x);
                prefAccoutnUsage.setTitle(accountUsageTitle);
                prefAccoutnUsage.setSummary(accountSummary);
                root.addPreference(prefAccoutnUsage);
            }
        }

        return root;

    }

    /**
     * Display a simple progress bar for no operation activity
     *
     * @param context
     * @param msg The text in the progress bar
     */
    public static ProgressDialog showProgressDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Negative sizes are shown as "-": usage -1 with limit 2147483648 gives "- / 2 GB".
     */
    protected String getStorageUsageString(long usage, long limit) {
        String strUsed = "-";
        String strTotal = "-";
        if (usage >= 0) {
            strUsed = getFileSizeString(usage);
        }
        if (limit >= 0) {
            strTotal = getFileSizeString(limit);
        }
        return strUsed + " / " + strTotal;
    }

    /**
     * The division by SIZE_IN_KB is long integer division, so any remainder below one KB is
     * dropped before the value becomes a double, and anything under 1024 bytes gives "0 KB". The
     * value then steps to MB and GB only while it is strictly above 1024. 1572864 bytes gives 1536
     * KB, then 1.5 MB, so "1.5 MB"; exactly 1048576 bytes stays "1024 KB".
     */
    public static String getFileSizeString(long fileSize) {
        double fileSizeInUnit = fileSize / SIZE_IN_KB;
        String fileSizeUnit = "KB";
        if (fileSizeInUnit > 1024) {
            fileSizeInUnit /= 1024;
            fileSizeUnit = "MB";
            if (fileSizeInUnit > 1024) {
                fileSizeInUnit /= 1024;
                fileSizeUnit = "GB";
            }
        }
        // "#.##" prints at most two decimals and drops trailing zeros, so 5.0 prints as "5".
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(fileSizeInUnit) + " " + fileSizeUnit;
    }

    /**
     * Registers the callback under the appid on one proxy, then sends the request through a second
     * proxy with the same appid, so the callback is in place before the request is sent. Both
     * resQuotaMulti and resQuota fall back to usage stored by CloudSettings for this account when
     * status is nonzero.
     */
    class GetQuotaRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // The appid from getAppId is the key that both the registration and the request
                // use.
                String appid = mAccountInfo.getAppId(mContext,
                        "getQuota");
                CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(
                        mContext);
                cloudServiceProxy.registerCallback(appid,
                        new CloudServiceCallback() {
                            @Override
                            public void resQuotaMulti(String appid, int status,
                                                      final StorageQuota[] storageInfo)
                                    throws RemoteException {
                                Log.i(TAG, "resQuotaMulti(): status="
                                        + status + ", storage count ="
                                        + storageInfo.length);
                                StorageQuota[] newStorageInfo = storageInfo;
                                if (status != 0) {
                                    Log.w(TAG,
                                            "resQuotaMulti(): failed, status="
                                                    + status);
                                    // try to load from file
                                    newStorageInfo = CloudSettings
                                            .getStorageUsageSettings(mContext,
                                                    mAccountInfo.id);
                                }
                                // Set off the UI thread; the rows are rebuilt only through
                                // runOnUiThread because preference views are changed on the UI
                                // thread.
                                mStorageList = newStorageInfo;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePreference();
                                    }
                                });
                            }

                            @Override
                            public void resQuota(String appid, int status,
                                                 long used, long free, long total)
                                    throws RemoteException {
                                Log.i(TAG, "resQuota(): status="
                                        + status + ", used =" + used
                                        + ", free=" + free + ", total=" + total);
                                StorageQuota[] newStorageInfo = null;
                                if (status == 0) {
                                    // A single total becomes a one-element array with an empty
                                    // name, so updatePreference takes its one-row branch.
                                    StorageQuota storage = new StorageQuota(
                                            "", free, used, total);
                                    newStorageInfo = new StorageQuota[] { storage };
                                } else {
                                    Log.w(TAG, "resQuotaMulti(): failed, status="
                                            + status);
                                    // try to load from file
                                    newStorageInfo = CloudSettings
                                            .getStorageUsageSettings(mContext,
                                                    mAccountInfo.id);
                                }

                                mStorageList = newStorageInfo;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePreference();
                                    }
                                });
                            }
                        });
                CloudServiceProxy cloudServiceProxy2 = new CloudServiceProxy(
                        mContext);
                cloudServiceProxy2.reqQuota(appid);
            } catch (RemoteException e) {
                // Only the stack trace is printed; if no callback arrives, the usage row keeps its
                // loading text.
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same register-then-request pattern as GetQuotaRunnable, with a "logout" appid. The
     * callback dismisses mProgressDialog, sets RESULT_CODE_LOGOUT and finishes, which hands
     * control back to the list screen.
     */
    class LogoutRunnable implements Runnable {
        @Override
        public void run() {
            try {
                String appid = mAccountInfo.getAppId(mContext,
                        "logout");
                CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(
                        mContext);
                cloudServiceProxy.registerCallback(appid,
                        new CloudServiceCallback() {

                            @Override
                            public void resLogoutCloud(String appid)
                                    throws RemoteException {
                                Log.i(TAG, "resLogoutCloud() " + appid);
                                // close the progress dialog
                                mProgressDialog.dismiss();
                                // finish the activity and
                                // pass a code to it's
                                // parent
                                setResult(RESULT_CODE_LOGOUT);
                                finish();
                            }

                        });
                CloudServiceProxy cloudServiceProxy2 = new CloudServiceProxy(
                        mContext);
                cloudServiceProxy2.reqLogoutCloud(appid);
            } catch (RemoteException e) {
                // On failure only the trace is printed, and this path does not dismiss the
                // progress dialog.
                e.printStackTrace();
            }
        }

    }
}
