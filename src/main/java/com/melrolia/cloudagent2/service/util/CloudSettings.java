/*
 * Persists small settings and per-account storage usage in the app-private SharedPreferences file
 * named settings. Each single-value writer stores one key and commits synchronously. The usage
 * methods write and read a numbered list of storages under keys built from a prefix, the account
 * id and a 1-based index, such as CloudUsageStorageName5_1, CloudUsageUsed5_1 and
 * CloudUsageLimit5_1 for account 5's first storage.
 */
package com.melrolia.cloudagent2.service.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;

import java.util.ArrayList;

public class CloudSettings {
    public static final String KEY_USAGE_STORAGE_NAME_PREFIX = "CloudUsageStorageName";
    public static final String KEY_USAGE_USED_PREFIX = "CloudUsageUsed";
    public static final String KEY_USAGE_LIMIT_PREFIX = "CloudUsageLimit";

    public static SharedPreferences getSettingPrefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void updateSettingString(Context context, String key, String value) {
        SharedPreferences settings = getSettingPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, blocking the caller until the value is stored.
        editor.commit();
    }

    public static void updateSettingBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = getSettingPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void updateSettingLong(Context context, String key, long value) {
        SharedPreferences settings = getSettingPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void updateSettingInt(Context context, String key, int value) {
        SharedPreferences settings = getSettingPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }



    /**
     * Replaces the stored storage list for one account, writing all changes in a single commit.
     */
    public static void updateUsageSettings(Context context, long accountId, CloudNodeResponse.QuotaResult quotaResult) {
        SharedPreferences settings = getSettingPrefs(context);
        SharedPreferences.Editor editor = settings.edit();

        int i = 1;
        for (StorageQuota storage : quotaResult.storages) {
            editor.putString(KEY_USAGE_STORAGE_NAME_PREFIX + accountId + "_" + i, storage.storageName);
            editor.putLong(KEY_USAGE_USED_PREFIX + accountId + "_" + i, storage.usedSize);
            editor.putLong(KEY_USAGE_LIMIT_PREFIX + accountId + "_" + i, storage.totalSize);
            i++;
        }
        // delete following
        while (settings.getString(KEY_USAGE_STORAGE_NAME_PREFIX + accountId + "_" + i, null) != null) {
            editor.remove(KEY_USAGE_STORAGE_NAME_PREFIX + accountId + "_" + i);
            editor.remove(KEY_USAGE_USED_PREFIX + accountId + "_" + i);
            editor.remove(KEY_USAGE_LIMIT_PREFIX + accountId + "_" + i);
            i++;
        }
        editor.commit();
    }

    public static StorageQuota[] getStorageUsageSettings(Context context, long accountId) {
        ArrayList<StorageQuota> list = new ArrayList<StorageQuota>();
        SharedPreferences settings = getSettingPrefs(context);

        int i = 1;
        // The storage-name key decides how many entries exist; the list ends at the first missing
        // index, so entries after a gap are not read.
        while (settings.getString(KEY_USAGE_STORAGE_NAME_PREFIX + accountId + "_" + i, null) != null) {
            String storageName = settings.getString(KEY_USAGE_STORAGE_NAME_PREFIX + accountId + "_" + i, null);
            long usedSize = settings.getLong(KEY_USAGE_USED_PREFIX + accountId + "_" + i, -1);
            long totalSize = settings.getLong(KEY_USAGE_LIMIT_PREFIX + accountId + "_" + i, -1);

            // Missing sizes read as -1, and available is -1 unless both sizes are known; e.g. used
            // 30 and total 100 give 70.
            long availableSize = ((usedSize >= 0 && totalSize >= 0) ? (totalSize - usedSize) : -1);
            StorageQuota storageQuota = new StorageQuota(storageName, availableSize, usedSize, totalSize);

            list.add(storageQuota);
            i++;
        }

        return list.toArray(new StorageQuota[0]);
    }
}
