/*
 * When the cloud agent init broadcast arrives, enables GoogleDriveCloudService only if a
 * particular Google services login package is installed and enabled, and disables it otherwise. It
 * then broadcasts a request to refresh the cloud list.
 */
package com.melrolia.cloudagent2.node.googledrive;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleDriveEnableReceiver extends BroadcastReceiver {
	private static final String TAG = "GoogleDriveEnableReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive(" + intent.getAction() + ")");
		// Other actions are only logged.
		if (intent.getAction().equals("com.melrolia.cloudagent2.CLOUD_AGENT_INIT")) {
			if (isEnable(context)) {
				setComponentEnabled(context, true, GoogleDriveCloudService.class);
			}else {
				setComponentEnabled(context, false, GoogleDriveCloudService.class);
			}
			
			// Sent in both branches, so listeners can rebuild their cloud list after the service's
			// state changes.
			context.sendBroadcast(new Intent("com.melrolia.cloudagent2.force_update_clode_list"));
		}
	}

	/**
	 * Returns false when the package is not installed, its info is null, or it is disabled.
	 */
	boolean isEnable(Context context) {
		boolean isEnable = false;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo("com.google.android.gsf.login",
					PackageManager.GET_META_DATA);
			if (info != null) {
				if (info.enabled) {
					isEnable = true;
				} else {
					Log.v(TAG, "Can not found GMS, Application is disabled");
				}
			} else {
				Log.v(TAG, "Can not found GMS, info is null");
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, "Can not found GMS, NameNotFoundException occurred");
			e.printStackTrace();
		}
		return isEnable;
	}

	private void setComponentEnabled(Context context, boolean enabled, Class<?> service) {
		Log.i(TAG, "setServiceEnabled[" + service.getName() + "](" + enabled + ")");
		int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the app's process running while the service component's state
		// changes.
		pm.setComponentEnabledSetting(new ComponentName(context, service), newState, PackageManager.DONT_KILL_APP);
	}
}
