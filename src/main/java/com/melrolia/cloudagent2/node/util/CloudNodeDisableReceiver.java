/*
 * Broadcast receiver that acts only on a fixed init action: if isCnModel finds a matching locale
 * or carrier in the device resources, it disables four cloud node service components through the
 * PackageManager and then broadcasts a list-refresh intent. isCnModel reads two named resource
 * values and compares them, and setComponentEnabled turns one component class into an enabled or
 * disabled state.
 */
package com.melrolia.cloudagent2.node.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.cloudagent2.node.box.BoxCloudService;
import com.melrolia.cloudagent2.node.dropbox.DropboxCloudService;
import com.melrolia.cloudagent2.node.googledrive.GoogleDriveCloudService;
import com.melrolia.cloudagent2.node.onedrive.OneDriveService;

/** Disable some cloud node for cn device
 */
public class CloudNodeDisableReceiver extends BroadcastReceiver {
    private static final String TAG = "CloudNodeDisableReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(" + intent.getAction() + ")");
        // Other actions are logged and ignored.
        if (intent.getAction().equals("com.melrolia.cloudagent2.CLOUD_AGENT_INIT")) {
            if (isCnModel(context)) {
                Log.i(TAG, "onReceive(): is a CN device, disable some cloud node.");
                // The disabled state is stored by the package manager, so these services stay off
                // until something enables them again.
                setComponentEnabled(context, false, DropboxCloudService.class);
                setComponentEnabled(context, false, GoogleDriveCloudService.class);
                setComponentEnabled(context, false, OneDriveService.class);
                setComponentEnabled(context, false, BoxCloudService.class);
                // Sent only after all four components are disabled, so listeners refreshing the
                // list see the final state.
                context.sendBroadcast(new Intent(
                        "com.melrolia.cloudagent2.force_update_clode_list"));
            }
        }
    }

    /** Verify whether current device is a CN device
     */
    public static boolean isCnModel(Context context) {
        TypedValue outValue = new TypedValue();
        Resources resources = context.getResources();
        try {
            resources.getValue("@FIHCDAOneImage@getProfileInfo@Locale", outValue, false);
            // outValue is reused for the carrier lookup, so the locale must be turned into a
            // String before the next getValue overwrites it.
            String locale = (String) outValue.coerceToString();
            resources.getValue("@FIHCDAOneImage@getProfileInfo@Carrier", outValue, false);
            String carrier = (String) outValue.coerceToString();
            Log.v(TAG, "locale: " + locale + ", carrier: " + carrier);

            // Locale compares case-insensitively to three values and carrier to two; either match
            // is enough. For example, locale "cn" matches "CN" and returns true whatever the
            // carrier is.
            if ((locale != null && (locale.equalsIgnoreCase("CHINA") || locale
                    .equalsIgnoreCase("CN") || locale.equalsIgnoreCase("CTA")))
                    || (carrier != null && (carrier.equalsIgnoreCase("China Telecom") || carrier
                            .equalsIgnoreCase("CMCC")))) {
                return true;
            }
        } catch (Exception e) {
            Log.i(TAG, "Can not get value for @FIHCDAOneImage@getProfileInfo@Carrier");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps the flag to COMPONENT_ENABLED_STATE_ENABLED or _DISABLED for the given class in this
     * package; here it is only called with false.
     */
    private void setComponentEnabled(Context context, boolean enabled, Class<?> service) {
        Log.i(TAG, "setServiceEnabled(" + enabled + ")");
        int componentState;

        if (enabled) {
            componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, service);
        // DONT_KILL_APP keeps the app process running while the setting changes.
        pm.setComponentEnabledSetting(componentName, componentState,
                PackageManager.DONT_KILL_APP);
    }
}
