/*
 * Broadcast receiver that, on the same init action as the other disable receiver, turns off four
 * other cloud node service components through the PackageManager when isSktDevice matches the
 * carrier resource value, then broadcasts the same list-refresh intent.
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

import com.melrolia.cloudagent2.node.baidu.BaiduCloudService;
import com.melrolia.cloudagent2.node.kanbox.KanboxCloudService;
import com.melrolia.cloudagent2.node.kuaipan.KuaipanCloudService;
import com.melrolia.cloudagent2.node.sinavdisk.SinaVDiskService;

/** Disable some cloud node for SKT device
 */
public class SKTDisableReceiver extends BroadcastReceiver {
    private static final String TAG = "SKTDisableReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(" + intent.getAction() + ")");
        // Other actions are logged and ignored.
        if (intent.getAction().equals("com.melrolia.cloudagent2.CLOUD_AGENT_INIT")) {
            if (isSktDevice(context)) {
                Log.i(TAG, "onReceive(): is a SKT device, disable some cloud node.");
                setComponentEnabled(context, false, BaiduCloudService.class);
                setComponentEnabled(context, false, KanboxCloudService.class);
                setComponentEnabled(context, false, KuaipanCloudService.class);
                setComponentEnabled(context, false, SinaVDiskService.class);
                // Sent after the four components are disabled, so a list refresh sees the final
                // state.
                context.sendBroadcast(new Intent(
                        "com.melrolia.cloudagent2.force_update_clode_list"));
            }
        }
    }

    /** Verify whether current device is a SKT device
     */
    public static boolean isSktDevice(Context context) {
        TypedValue outValue = new TypedValue();
        Resources resources = context.getResources();
        try {
            resources.getValue("@FIHCDAOneImage@getProfileInfo@Carrier", outValue, false);
            // coerceToString gives a CharSequence, which is cast to String.
            String carrier = (String) outValue.coerceToString();
            if (carrier != null) {
                // The test uses contains and is case-sensitive: "XSKT" matches, "skt" does not.
                return carrier.contains("SKT") || carrier.contains("SK T");
            }
        } catch (Exception e) {
            Log.i(TAG, "Can not get value for @FIHCDAOneImage@getProfileInfo@Carrier");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copy of the helper in CloudNodeDisableReceiver; it maps the flag to the enabled or disabled
     * state and keeps the process running with DONT_KILL_APP.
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
        pm.setComponentEnabledSetting(componentName, componentState,
                PackageManager.DONT_KILL_APP);
    }
}
