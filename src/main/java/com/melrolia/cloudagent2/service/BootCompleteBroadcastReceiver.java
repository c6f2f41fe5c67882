/*
 * Starts CloudService once the device finishes booting; other actions delivered to this receiver
 * are ignored.
 */
package com.melrolia.cloudagent2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "Cloud_BroadcastReceiver";  

	@Override  
	public void onReceive(final Context context, final Intent intent) {  
		Log.d(TAG, "onReceive=" + intent.getAction());  
		Intent theIntent = new Intent(context, CloudService.class);
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			context.startService(theIntent);
		}
		
	}
}
