/*
 * Posts a notification that an account's sign-in failed; tapping it starts the agent's
 * CloudService with the login action and the account's cloud type. The cloud type comes from a
 * blocking remote lookup, and the notification goes out even when that lookup fails.
 */
package com.melrolia.cloudagent2.shared.cloudnode.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

public class CloudNodeUtils {
    private static final String TAG = "CloudNodeUtils";

    /**
     * Tells the user the account's sign-in has expired; tapping the notification has the agent
     * open the node's login activity. Blocking: call off the main thread.
     */
    public static void showAuthFailNotification(Context context, long accountId, int iconResId, int titleResId,
            int messageResId) {
        // Stays null when the lookup throws RemoteException or finds no account, so the extra is
        // then put as null.
        String cloudType = null;
        try {
            CloudAccountInfo account = new CloudServiceProxy(context).getCloudAccountInfoById(accountId);
            if (account != null) {
                cloudType = account.cloudType;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("START_LOGIN_ACTIVITY")
                .setClassName("com.melrolia.cloudagent2", "com.melrolia.cloudagent2.service.CloudService")
                .putExtra("INTENT_EXTRA_CLOUD_TYPE", cloudType);
        // The account id, truncated to int, is the request code, so each account keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent contentIntent = PendingIntent.getService(context, (int) accountId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(iconResId)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(titleResId))
                .setContentText(context.getText(messageResId))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id together identify the notification, so a second failure for the same account
        // replaces the earlier one instead of adding another.
        nm.notify(TAG, (int) accountId, notification);
    }
}
