/*
 * Specializes the shared cloud-node SQLite helper for one Kuaipan account, changing only the
 * schema creation step.
 */
package com.melrolia.cloudagent2.node.kuaipan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeHelper;

public class KuaipanCloudDatabaseHelper extends CloudNodeHelper{

    public KuaipanCloudDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version, int accountId,
            String serverRootPath) {
        super(context, name, factory, version, accountId, serverRootPath);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        // Runs after super.onCreate so that the base tables already exist; it sets server_id to 0
        // on the file row whose _id is 0.
        db.execSQL("UPDATE file SET server_id=0 WHERE _id=0");
    }
}
