/*
 * When the set of device accounts changes, checks on a background thread whether an account of
 * type "com.melrolia.cloud.baidu" is present. If so, it adds or refreshes a matching cloud agent
 * account built from the agent's content provider. If not, it logs out the account whose id is
 * stored in preferences. The shared state is mContext and the "baidu_account_id" preference:
 * addCloudAgentAccount writes a new id there, getCloudAccountInfoFromSharedPref reads it back, and
 * removeCloudAgentAccount resets it to 0.
 */
package com.melrolia.cloudagent2.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.service.schedule.ScheduleManager;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

/**
 * Mirrors the device account of type "com.melrolia.cloud.baidu" into a cloud agent account, and
 * keeps that account's id in the "baidu_account_id" preference so it can be logged out when the
 * device account goes away.
 */
public class AccountChangeBroadcastReceiver extends BroadcastReceiver{
	private static final String TAG = "AccountChangeBroadcastReceiver";
	/**
	 * Application context from the latest broadcast; the worker thread and every helper read it,
	 * so it is set before the thread starts.
	 */
	private Context mContext;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "onReceive=" + intent.getAction());
		
		mContext = context.getApplicationContext();

		if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
			
			// The account lookup, provider query and service calls run on a new thread rather than
			// in onReceive; any exception there is only printed, which ends that run silently.
			new Thread() {
				@Override
				public void run() {
					try {
						Account[] accounts = AccountManager.get(mContext)
								.getAccountsByType("com.melrolia.cloud.baidu");
						CloudAccountInfo cloudAccountInfo = getCloudAccountInfoFromSharedPref();
						
						// Any matching device account means add or update; a logout is requested
						// only when there is none and the stored id still resolves to an account.
						if (accounts != null && accounts.length > 0) {
							Log.v( TAG, "Found accounts with Baidu in AccountManager." );
							addCloudAgentAccount(cloudAccountInfo);
						} else {
							Log.v( TAG, "Can not found accounts with Baidu in AccountManager." );
							if (cloudAccountInfo != null) {
								removeCloudAgentAccount(cloudAccountInfo);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

	}
	
	private CloudAccountInfo getCloudAccountInfoFromSharedPref() throws RemoteException {
		SharedPreferences baiduPref = mContext.getSharedPreferences("baidu_account_id",Context.MODE_PRIVATE);
		// 0 is the default for a missing key, so an id of 0 or below counts as no stored account
		// and null is returned without calling the service.
		long accountId = baiduPref.getLong("baidu_account_id", 0);
		CloudAccountInfo cloudAccountInfo = null;

		if (accountId > 0) {
			cloudAccountInfo = new CloudServiceProxy(mContext).getCloudAccountInfoById(accountId);
		}
		
		return cloudAccountInfo;
	}

	public void addCloudAgentAccount(CloudAccountInfo cloudAccountInfo) {

		Uri uri = Uri.parse("content://com.melrolia.cloudagent.provider.cloudagent/account");
		String theAccessToken = null;
		String theAccountName = null;
		Cursor cursor = null;
		String[] projection = { "_id", "DisplayName", "UserName", "Password",
				"CloudServerName", "Refreshtoken", "Accesstoken" };

		// Only rows whose CloudServerName is "Baidu" are selected, and only the first of them is
		// read.
		String strWhere = "CloudServerName=?";
		String[] selectionArgs = { "Baidu" };

		try {
			cursor = mContext.getContentResolver().query(uri, projection,strWhere, selectionArgs, null);
			boolean queryPass = (cursor != null);
			boolean findPass = queryPass && (cursor.getCount() > 0);

			// If nothing is found or the row can't be read, no account is added or updated.
			if (queryPass & findPass) {
				cursor.moveToFirst();
				theAccessToken = cursor.getString(cursor.getColumnIndex("Accesstoken"));
				theAccountName = cursor.getString(cursor.getColumnIndex("UserName"));
			} 
			else {
				Log.w(TAG, "No baidu account Found");
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unhandled exception occurred in syncCloudAgentAccount!");
			e.printStackTrace();
			return;
		}
		finally {
			// Also runs on both early returns, so the cursor is closed on every path.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		try {
			CloudAccountInfo[] baiduAccounts = 
					new CloudServiceProxy(mContext).getCloudAccountInfosByType("com.melrolia.cloudagent2.node.baidu");
			CloudAccountInfo newAccountInfo = new CloudAccountInfo();
			newAccountInfo.accountName = theAccountName;
			newAccountInfo.displayName = theAccountName;
			newAccountInfo.userName = theAccountName;
			newAccountInfo.password = "";
			newAccountInfo.cloudType = "com.melrolia.cloudagent2.node.baidu";
			newAccountInfo.accessToken = theAccessToken;

			boolean isUpdated = false;
			// Every existing account whose name matches case-insensitively is updated, so "abc"
			// and "ABC" both match a provider name "Abc" and both receive the same new values.
			for (CloudAccountInfo existingAccount : baiduAccounts) {
				if (existingAccount.accountName != null
						&& existingAccount.accountName.equalsIgnoreCase(newAccountInfo.accountName)) {
					new CloudServiceProxy(mContext).updateAccount(existingAccount.id, newAccountInfo);
					isUpdated = true;
				}
			}
			// Only a newly added account's id is written to the preference; an update leaves the
			// stored id as it was.
			if (!isUpdated) {
				long accountId = new CloudServiceProxy(mContext).addAccount(newAccountInfo);
				SharedPreferences baiduPref = mContext.getSharedPreferences("baidu_account_id",Context.MODE_PRIVATE);
				baiduPref.edit().putLong("baidu_account_id", accountId).commit();
			}
			// A forced schedule start follows both the update path and the add path.
			ScheduleManager.getInstance(mContext).forceStartSchedule();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	private void removeCloudAgentAccount(CloudAccountInfo cloudAccountInfo) {
		try {
			// If the logout request throws, the catch skips the reset below, so the old id stays
			// stored and a later account change can try again.
			new CloudServiceProxy(mContext).reqLogoutCloud(
					cloudAccountInfo.getAppId(mContext, TAG));
			SharedPreferences baiduPref = mContext.getSharedPreferences( "baidu_account_id",Context.MODE_PRIVATE);
			baiduPref.edit().putLong("baidu_account_id", 0).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
