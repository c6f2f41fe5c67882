package com.melrolia.cloudagent2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrolia.cloudagent2.service.util.CloudNodeUtil;

/**
 * Rebuilds the cloud node list when a node receiver has switched node services on or off; the
 * rebuild tells the cloud picker through CLOUD_NODE_CHANGE.
 */
public class CloudNodeListUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "CloudNodeListUpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action leads to the same full rebuild, so the intent is only logged. This runs on
        // the main thread.
        Log.i(TAG, "onReceive(" + intent.getAction() + ")");
        CloudNodeUtil.updateCloudNode(context);
    }
}
