/*
 * Gathers shared constants: a preferences file name and its keys, intent action names, an intent
 * extra key, a temporary-download file suffix, and the root file id and path.
 */
package com.melrolia.cloudagent2;

public class CloudAgent {
    public static final String PREF_SETTINGS = "settings";
    
    public static final String PREF_SETTINGS_KEY_NEXT_SCHEDULE_TIME = "nextScheduleTime";
    public static final String PREF_SETTINGS_KEY_SCHEDULE_WHEN_NO_NETWORK = "scheduleWhenNoNetwork";
    
    public static final String PREF_BAIDU_ACCOUNT_ID = "baidu_account_id";
    public static final String ACTION_SCHEDULE = "com.melrolia.cloudagent2.SCHEDULE";
    public static final String ACTION_DOWNLOAD_LIST = "com.melrolia.cloudagent2.ACTION.DownloadList";
    public static final String ACTION_UPLOAD_LIST = "com.melrolia.cloudagent2.ACTION.UplaodList";
    
    /**
     * Uses the same string as the next-schedule-time preference key, so the intent extra and the
     * stored setting share one name.
     */
    public static final String EXTRA_SCHEDULE_TIME = "nextScheduleTime";

    public static final String DOWNLOAD_TEMP_POSTFIX = ".catemp";
    
    public static final int ROOT_FILE_ID = 0;
    public static final String ROOT_PATH = "/";
}
