/*
 * Per-account database helper that reuses the shared CloudNodeHelper schema and, once creation is
 * done, sets server_id to 0 on the file row whose _id is 0.
 */
package com.melrolia.cloudagent2.node.box;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeHelper;

public class BoxCloudDatabaseHelper extends CloudNodeHelper {

    public BoxCloudDatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version, int accountId, String server_root_path) {
        super(context, dbName, factory, version, accountId, server_root_path);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        // Must come after super.onCreate because the UPDATE needs the file table; if no row has
        // _id 0, it changes nothing.
        db.execSQL("UPDATE file SET server_id=0 WHERE _id=0");
    }

}
