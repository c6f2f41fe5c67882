package com.melrolia.cloudagent2.node.onedrive;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeHelper;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

/**
 * Content provider for OneDrive accounts, one database per account. The root row's server id is
 * "me/skydrive", Live's name for the root folder; OneDriveAccessUtility.getFileList keeps the
 * root's real id in its file_sync1.
 */
public class OneDriveProvider extends CloudNodeProvider {
    public static final String AUTHORITY = OneDriveConstants.CLOUD_TYPE;
    public static final String DBNAME = "OneDrive";

    @Override
    protected void addDatabase(long accountId) {
        putCloudNodeHelpers(accountId, new CloudNodeHelper(getContext(), DBNAME + accountId + ".db", null, 2,
                (int) accountId, getServerRootPath()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                super.onCreate(db);
                db.execSQL("UPDATE file SET server_id=? WHERE _id=0", new Object[] { "me/skydrive" });
            }
        });
    }

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDatabaseName() {
        return DBNAME;
    }

    @Override
    public String getServerRootPath() {
        return "/";
    }

    public static Uri getFileContentUri(long accountId) {
        return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/file");
    }

    public static Uri getDatabaseContentUri(long accountId) {
        return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/database");
    }
}
