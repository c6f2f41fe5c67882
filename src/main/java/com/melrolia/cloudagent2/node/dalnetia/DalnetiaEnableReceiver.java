/*
 * Responds to the cloud agent's init broadcast by checking whether the navigator package is
 * installed at version NAVIGATOR_MIN_VERSION or above. It then enables or disables
 * DalnetiaCloudService to match, and in both cases broadcasts a request to refresh the cloud list.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DalnetiaEnableReceiver extends BroadcastReceiver {
    private static final String FILE_PATH_DEBUG_CHECK = "DalnetiaEnable";
    private static final String TAG = "FoxDriverEnableReceiver";
    private static final String NAVIGATOR_PACKAGE_NAME = "dalnetia.navigator";
    private static final int NAVIGATOR_MIN_VERSION = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive(" + intent.getAction() + ")");
		// Broadcasts with any other action are ignored. Both branches send the same refresh
		// broadcast, so listeners always learn of the new state.
		if (intent.getAction().equals("com.melrolia.cloudagent2.CLOUD_AGENT_INIT")) {
			if (isDalnetiaEnable(context)) {
				setComponentEnabled(context, true);
				context.sendBroadcast(new Intent("com.melrolia.cloudagent2.force_update_clode_list"));
			} else {
				setComponentEnabled(context, false);
				context.sendBroadcast(new Intent("com.melrolia.cloudagent2.force_update_clode_list"));
			}
		}
	}

	boolean isDalnetiaEnable(Context context) {
	    boolean enable = true;
        PackageInfo pInfo;
        try {
            // If the package is not installed, this lookup throws. The catch then turns the lookup
            // failure into disabled.
            pInfo = context.getPackageManager().getPackageInfo(
            		NAVIGATOR_PACKAGE_NAME, 0);
            int versionCode = pInfo.versionCode;
            
            // A versionCode of 0 is below the minimum of 1, so the component is disabled.
            if (versionCode < NAVIGATOR_MIN_VERSION) {
                enable = false;
                Log.i(TAG, "isDalnetiaEnable()=false: version="+versionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            enable = false;
        }

		return enable;
	}


	private void setComponentEnabled(Context context, boolean enabled) {
		Log.i(TAG, "setServiceEnabled(" + enabled + ")");
		int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP changes the component state without the app process being killed.
		pm.setComponentEnabledSetting(
				new ComponentName(context, DalnetiaCloudService.class),
				state,
				PackageManager.DONT_KILL_APP
		);
	}

}
