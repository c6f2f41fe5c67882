package com.melrolia.cloudagent2.shared.cloudnode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.mtp.MtpConstants;

/**
 * Database of one node account: the table "file" mirrors the remote tree. Row _id 0 is the root
 * folder; its _data is "/" and its serverPath the node's server root path.
 */
public class CloudNodeHelper extends SQLiteOpenHelper {
    private final String mServerRootPath;

    public CloudNodeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            int accountId, String serverRootPath) {
        super(context, name, factory, version);
        mServerRootPath = serverRootPath;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id 0 is the root folder. Because the table uses AUTOINCREMENT, rows added later are
        // numbered from 1.
        db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, parent INTEGER,"
                + " format INTEGER, _size INTEGER, mime_type TEXT, media_type INTEGER, title TEXT,"
                + " _display_name TEXT, name TEXT, date_added INTEGER, date_modified INTEGER,"
                + " server_id TEXT, serverPath TEXT, file_sync1 TEXT, file_sync2 TEXT, artist TEXT,"
                + " album TEXT, composer TEXT, genre TEXT, year TEXT, duration INTEGER, track INTEGER)");
        // Makes lookups of a folder's children by parent fast.
        db.execSQL("CREATE INDEX file_parent ON file (parent)");
        // The root has parent -1, so it has no parent row. Its format is the MTP association
        // format, MTP's code for a folder.
        db.execSQL("INSERT INTO file (_id, _data, parent, format, title, _display_name, name, serverPath)"
                + " VALUES (0, '/', -1, ?, '/', '/', '/', ?)",
                new Object[] { MtpConstants.FORMAT_ASSOCIATION, mServerRootPath });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // the table is only a cache of the remote tree: rebuild it
        db.execSQL("DROP TABLE IF EXISTS file");
        // Also inserts the root row again, so _id 0 exists after every upgrade.
        onCreate(db);
    }
}
