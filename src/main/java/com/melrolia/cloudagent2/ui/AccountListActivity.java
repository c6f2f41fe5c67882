/*
 * Lists each cloud account with its cloud name, display name and icon, or shows a single "no
 * account" message row when there are none. showAccounts rebuilds the adapter from CloudNodeUtil
 * at creation and whenever mReceiver gets the account_change broadcast. The receiver is registered
 * in onCreate and unregistered in onDestroy. Tapping an account opens AccountDetailActivity for a
 * result, passing the account id; when that screen reports a logout and no accounts remain, this
 * activity finishes too.
 */
package com.melrolia.cloudagent2.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;

public class AccountListActivity extends ListActivity {
    /**
     * Binds each CloudAccountInfo to a list_item_account row and keeps its own array reference, so
     * the click handler can map a position back to an account id.
     */
    public class AccountArrayAdapter extends ArrayAdapter<CloudAccountInfo> {
        private final Context context;
        private final CloudAccountInfo[] accountList;

        CloudAccountInfo[] getAccountList() {
            return this.accountList;
        }

        public AccountArrayAdapter(Context context, CloudAccountInfo[] accountList) {
            super(context, R.layout.list_item_account, accountList);
            this.context = context;
            this.accountList = accountList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.list_item_account, parent,
                    false);

            TextView tvCloudType = (TextView) rowView
                    .findViewById(R.id.cloud_type);
            TextView tvAccountName = (TextView) rowView
                    .findViewById(R.id.account_name);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

            CloudAccountInfo accountInfo = accountList[position];
            tvCloudType.setText(accountInfo.cloudNodeInfo.cloudName);
            tvAccountName.setText(accountInfo.displayName);
            imageView.setImageDrawable(accountInfo.cloudNodeInfo.getIcon(mContext));

            return rowView;
        }
    }

    private static final String TAG = "AccountListActivity";
    /**
     * Matched in onActivityResult to recognise replies from AccountDetailActivity.
     */
    private static final int REQUEST_DETAIL = 100;
    private Context mContext;
    ArrayAdapter<?> mAdapter = null; // a plain string adapter when there is no account, otherwise an AccountArrayAdapter

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melrolia.cloudagent2.account_change")) {
                int status = intent.getIntExtra("status", -1);
                // Status 1 is logged as an addition; any other value, including the -1 default for
                // a missing extra, is logged as a removal.
                if (status == 1) {
                    Log.e(TAG, "account added");
                } else {
                    Log.e(TAG, "account removed");
                }

                // Any account change broadcast reloads the full list and replaces the adapter.
                showAccounts();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");
        mContext = this;
        getActionBar().setTitle(R.string.account_list_title);
        showAccounts();

        // register account change receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melrolia.cloudagent2.account_change");
        registerReceiver(mReceiver, intentFilter);
    }

    private void showAccounts() {
        CloudAccountInfo[] cloudAccountList = CloudNodeUtil.getCloudAccounts(mContext);
        if (cloudAccountList.length == 0) {
            // present a list with a "no account" message
            String[] values = new String[] { getString(R.string.account_detail_no_account) };
            mAdapter = new ArrayAdapter<Object>(mContext,
                    android.R.layout.simple_list_item_1, values);
            // Clearing the listener stops taps on the message row from reaching the handler below,
            // which casts mAdapter to AccountArrayAdapter.
            getListView().setOnItemClickListener(null);
        } else {
            // present a account info list view
            mAdapter = new AccountArrayAdapter(mContext, cloudAccountList);
            // prepare margin
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) getListView().getLayoutParams();
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 8dp to pixels with rounding: density 1.5 gives 8*1.5+0.5 = 12.5, cast to
            // 12; density 2 gives 16.
            int padding_8dp = (int) (8 * scale + 0.5f);
            mlp.setMargins(0, padding_8dp, 0, 0); // setMargins
            // prepare item click
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent i = new Intent();
                    i.setClass(mContext, AccountDetailActivity.class);
                    // The cast holds because this listener is installed only while mAdapter is an
                    // AccountArrayAdapter, and position indexes the same array the adapter
                    // displays.
                    i.putExtra("accountId", ((AccountArrayAdapter) mAdapter).getAccountList()[position].id);
                    startActivityForResult(i, REQUEST_DETAIL);
                }
            });
        }

        setListAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        // Paired with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DETAIL) {
            // Only a logout result triggers the recheck, and this method never rebuilds the list;
            // it only closes the activity when no accounts are left.
            if (resultCode == AccountDetailActivity.RESULT_CODE_LOGOUT) {
                // if there is no more account, finish it.
                CloudAccountInfo[] cloudAccountList = CloudNodeUtil.getCloudAccounts(mContext);
                if (cloudAccountList.length == 0) {
                    finish();
                }
            }
        }
    }
}
