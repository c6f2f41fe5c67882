/*
 * Checks the three runtime permissions in permissionList and helps the app react when some are
 * missing. A service-side check posts a notification, and tapping it opens
 * PermissionDialogActivity. needPermissionGrant gives the permissions still to request, and the
 * two Activity helpers use the rationale flag to tell whether a request dialog could still be
 * shown.
 */
package com.melrolia.cloudagent2.service.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.ui.PermissionDialogActivity;

import java.util.ArrayList;

public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    public static final String[] permissionList =
            { "android.permission.READ_PHONE_STATE",
                    "android.permission.GET_ACCOUNTS",
                    "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * String.hashCode is fixed for a given string, so every post uses the same id and replaces any
     * earlier permission notification instead of adding another.
     */
    public static final int ID_PERMISSION_NOTIFICATION = "ID_PERMISSION_NOTIFICATION".hashCode();

    public static void handleServicePermissionCheck(Context context) {
        Log.v(TAG, "checkPermission()");
        // Does nothing when every permission is granted; otherwise the notification is posted
        // again on each call.
        if (!isAllPermissionGranted(context)) {
            showPermissionNotification(context);
        }
    }

    public static boolean isAllPermissionGranted(Context context) {
        // Stops at the first missing permission, so only that one is logged.
        boolean result = true;
        for (String permission : permissionList) {
            if (!permissionGranted(context, permission)) {
                result = false;
                Log.i(TAG, "isAllPermissionGranted(): " + permission + " not granted");
                break;
            }
        }

        return result;
    }

    public static boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showPermissionNotification(Context context) {
        Log.d(TAG, "showPermissionNotification()");

        // The title string is formatted with the app's name as its argument.
        String title = context.getString(R.string.permission_notification_title, context.getText(R.string.app_name).toString());

        Intent intent = new Intent(context, PermissionDialogActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_sys_ota_newdownload)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(context.getText(R.string.permission_notification_msg))
                .setContentIntent(contentIntent)
                .build();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ID_PERMISSION_NOTIFICATION, notification);
    }

    /**
     * Returns every missing permission in permissionList order; an empty array means all are
     * granted.
     */
    public static String[] needPermissionGrant(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        for (String permission : permissionList) {
            if (!permissionGranted(context, permission)) {
                result.add(permission);
                Log.i(TAG, "isAllPermissionGranted(): " + permission + " not granted");
            }
        }
        return result.toArray(new String[0]);
    }

    public static boolean isAllPermissionNeverAskChecked(Activity activity, String[] list) {
        boolean result = true;
        // Returns false as soon as one permission is denied while a rationale would still be
        // shown. Granted permissions do not affect the result, and an empty list gives true.
        for (String permission : list) {
            boolean granted = permissionGranted(activity, permission);
            boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            // when the permission is denied, and showRequest is false, means user checked Never ask again. 
            if (!granted && showRequest) {
                result = false;
                break;
            } 
        }
        return result;
    }

    /**
     * True if at least one permission in the list would show a rationale; an empty list gives
     * false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] list) {
        boolean result = false;
        for (String permission : list) {
            boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (showRequest) {
                result = true;
                break;
            }
        }
        return result;
    }
}
