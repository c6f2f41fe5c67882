/*
 * Supplies the base CloudNodeProvider with its authority, database name and root path "/". Its
 * static helpers build the per-account content URIs used by FoxDriverService.
 */
package com.melrolia.cloudagent2.node.foxdriver;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeHelper;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

/**
 * Content provider for FoxDriver accounts, one database per account. The root row's server id is
 * "0", the id FoxCloudAccessUtility.checkExist takes for the root.
 */
public class FoxDriverProvider extends CloudNodeProvider {
    public static final String AUTHORITY = "com.melrolia.cloudagent2.node.foxdriver";
    public static final String DBNAME = "FoxDriver";

    @Override
    protected void addDatabase(long accountId) {
        // For account 7 the file is "FoxDriver7.db" with schema version 2, and the account id is
        // narrowed to int for the helper.
        putCloudNodeHelpers(accountId, new CloudNodeHelper(getContext(), DBNAME + accountId + ".db", null, 2,
                (int) accountId, getServerRootPath()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                super.onCreate(db);
                // Runs after the base onCreate, which must already have made the row with _id 0;
                // its server_id is stored as the string "0".
                db.execSQL("UPDATE file SET server_id=? WHERE _id=0", new Object[] { "0" });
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
