/*
 * Keeps a daily repeating alarm that starts CloudService with a schedule action, persisting the
 * next run time in settings. When the alarm runs, doScheduleSync either requests file listings and
 * quota for every account on a background thread or, when offline, records that and enables a
 * network-change receiver so sync can be retried later. The receiver is disabled again when a sync
 * thread starts or the schedule stops. getInstance lazily creates a shared instance, and any
 * direct construction replaces it.
 */
package com.melrolia.cloudagent2.service.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melrolia.cloudagent2.receiver.ScheduleNetworkChangeReceiver;
import com.melrolia.cloudagent2.service.CloudService;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.CloudSettings;
import com.melrolia.cloudagent2.service.util.NetworkUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;

public class ScheduleManager {

    private static final String TAG = "ScheduleManager";
    /**
     * 86,400,000 ms, which still fits in an int.
     */
    public static final int SCHEDULE_INTERVAL = 60 * 60 * 24 * 1000;
    private Context mContext;
    private static ScheduleManager sScheduleManager = null;

    public ScheduleManager(Context context) {
	mContext = context;
	// Each construction overwrites the shared instance, so getInstance returns the latest one.
	sScheduleManager = this;
    }

    /**
     * Later calls ignore the context argument once an instance exists.
     */
    public static ScheduleManager getInstance(Context context) {
	if (null == sScheduleManager) {
	    sScheduleManager = new ScheduleManager(context);
	}
	return sScheduleManager;
    }

    private PendingIntent getScheduleIntent(long time) {
	Intent intent = new Intent("com.melrolia.cloudagent2.SCHEDULE");
	intent.setClass(mContext, CloudService.class);
	intent.putExtra("nextScheduleTime", time);
	// Same action, class and request code 0 give the same PendingIntent identity whatever the
	// extra, so FLAG_UPDATE_CURRENT refreshes the time and stopSchedule can cancel with any value.
	return PendingIntent.getService(mContext, 0, intent,
		PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * start schedule: the first running time will be (current time +
     * SCHEDULE_INTERVAL (24hrs)), and following running time will be every
     * SCHEDULE_INTERVAL.
     */
    public void startSchedule() {
	Log.v(TAG, "startSchedule()");
	long currentTime = System.currentTimeMillis();
	long nextScheduleTime = CloudSettings.getSettingPrefs(mContext)
		.getLong("nextScheduleTime", -1);
	// The -1 default means no time has ever been stored.
	if (nextScheduleTime < 0) {
	    nextScheduleTime = currentTime + SCHEDULE_INTERVAL;
	    Log.i(TAG, "startSchedule(): first schedule setup, nextSchedule is "
		    + nextScheduleTime);
	    this.updateNextScheduleTime(nextScheduleTime);
	} else if (nextScheduleTime < currentTime) {
	    Log.i(TAG, "startSchedule(): the scheduled time is past, do it now. next="
		    + nextScheduleTime + ", curr=" + currentTime);
	    nextScheduleTime = currentTime + SCHEDULE_INTERVAL;
	    this.updateNextScheduleTime(nextScheduleTime);
	}
	setScheduleAlarm(nextScheduleTime);
    }

    /**
     * schedule will start now, and following start time will be
     * SCHEDULE_INTERVAL (24hrs) later.
     */
    public void forceStartSchedule() {
	long currentTime = System.currentTimeMillis();
	// The stored next time is a day ahead while the alarm's first trigger is now, which
	// AlarmManager fires at once.
	long nextScheduleTime = currentTime + SCHEDULE_INTERVAL;
	Log.i(TAG, "forceStartSchedule(): do schedule now. next="
		+ nextScheduleTime + ", curr=" + currentTime);
	this.updateNextScheduleTime(nextScheduleTime);
	setScheduleAlarm(currentTime);
    }

    /**
     * schedule will start at "time" and repeat every SCHEDULE_INTERVAL (24hrs).
     */
    public void setScheduleAlarm(long time) {
	AlarmManager am = (AlarmManager) mContext
		.getSystemService(Context.ALARM_SERVICE);
	// RTC does not wake a sleeping device; a repeating alarm with a matching PendingIntent
	// replaces any earlier one.
	am.setRepeating(AlarmManager.RTC, time,
		ScheduleManager.SCHEDULE_INTERVAL,
		getScheduleIntent(time));
    }

    public void stopSchedule() {
	Log.v(TAG, "stopSchedule()");
	AlarmManager am = (AlarmManager) mContext
		.getSystemService(Context.ALARM_SERVICE);
	// The time passed is irrelevant because the intent matches regardless of extras.
	am.cancel(getScheduleIntent(0));
	this.setReceiverEnabled(false);
    }

    public void updateNextScheduleTime(long time) {
	CloudSettings.updateSettingLong(mContext, "nextScheduleTime", time);
    }

    public void doScheduleSync() {
	Log.i(TAG, "doScheduleSync()");

	boolean networkReady = NetworkUtil.isNetworkAvailable(mContext);

	// Offline: the flag and the enabled receiver let a later network change retry the sync.
	if (!networkReady) {
	    Log.i(TAG, "doScheduleSync(): network not ready, skip");
	    CloudSettings.updateSettingBoolean(mContext,
		    "scheduleWhenNoNetwork", true);

	    this.setReceiverEnabled(true);
	    
	} else {

	    final CloudAccountInfo[] accountList = CloudNodeUtil
		    .getCloudAccounts(mContext);

	    // With no accounts nothing happens, and the flag and receiver keep their previous state.
	    if (accountList.length > 0) {
		Thread thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			Log.i(TAG, "doScheduleSync(), account size="
				+ accountList.length);

			CloudSettings.updateSettingBoolean(mContext,
				"scheduleWhenNoNetwork",
				false);

			setReceiverEnabled(false);

			for (CloudAccountInfo account : accountList) {
	                    // Each account has its own try, so one failure does not stop the rest.
	                    try {
	                        String appid=account.getAppId(mContext,"schedule");
	                        new CloudServiceProxy(mContext).reqListFile(appid,0L, true);
	                        new CloudServiceProxy(mContext).reqQuota(appid);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    } 
			}
		    }
		}, "doSchedule");
		thread.start();
	    }

	}
    }

    private void setReceiverEnabled(boolean enable) {
	Log.i(TAG, "setReceiverEnabled(" + enable + ")");
	// DONT_KILL_APP avoids killing the running app when the receiver's state changes.
	int componentState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

	PackageManager pm = mContext.getPackageManager();
	ComponentName cn = new ComponentName(mContext,
		ScheduleNetworkChangeReceiver.class);
	pm.setComponentEnabledSetting(cn,
		componentState, PackageManager.DONT_KILL_APP);
    }
}
