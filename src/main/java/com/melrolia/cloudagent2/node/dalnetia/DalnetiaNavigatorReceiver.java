/*
 * Reacts to two account broadcasts: "dalnetia.navigator.account.add" triggers
 * DalnetiaAccountManager.loginAccount and "dalnetia.navigator.token.expired" triggers
 * logoutAccount. Each runs on a new named thread so onReceive returns without waiting for the
 * account work. Any other action is only logged.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DalnetiaNavigatorReceiver extends BroadcastReceiver {
    private static final String TAG = "DalnetiaNavigatorReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive(" + intent.getAction() + ")");

        if (intent.getAction().equals("dalnetia.navigator.account.add")) {
            Log.i(TAG, "onReceive(): Dalnetia account change in navigator");
            // The runnable captures the final context parameter and uses it after onReceive has
            // already returned.
            Thread thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    DalnetiaAccountManager.getInstance().loginAccount(context);
                }
            }, "RECDalnetiaLogin");

            thrd.start();

        } else if (intent.getAction().equals("dalnetia.navigator.token.expired")) {
            Log.i(TAG, "onReceive(): Dalnetia account log out in navigator");
            Thread thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    DalnetiaAccountManager.getInstance().logoutAccount(context);
                }
            }, "RECDalnetiaLogout");

            thrd.start();

        } else {
            Log.w(TAG, "onReceive(): unexpected action." + intent.getAction());
        }
    }
}
