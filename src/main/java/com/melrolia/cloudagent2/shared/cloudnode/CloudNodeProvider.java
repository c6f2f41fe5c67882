package com.melrolia.cloudagent2.shared.cloudnode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

/**
 * Base of every node provider: one database per account (getDatabaseName() + accountId + ".db"),
 * opened on first use. URIs are content://AUTHORITY/accountId/ followed by file, file/#, image,
 * video or audio/media (the file table, the last three filtered by media_type), or database
 * (delete drops the account's database).
 */
public abstract class CloudNodeProvider extends ContentProvider {
    protected String TAG = "CloudNodeProvider";
    protected boolean DEBUG = false;

    private static final String TABLE = "file";

    /**
     * Helpers by account id. Every read and write of the map holds its lock, and a closed helper
     * is removed before its file is deleted.
     */
    private final HashMap<Long, CloudNodeHelper> mHelpers = new HashMap<Long, CloudNodeHelper>();

    @Override
    public boolean onCreate() {
        return true;
    }

    public abstract String getAuthority();

    /** Prefix of the database file names. */
    public abstract String getDatabaseName();

    public abstract String getServerRootPath();

    /** Registers the account's database helper; subclasses may replace it afterwards. */
    protected void addDatabase(long accountId) {
        // Example: prefix "node" and account 7 give the file "node7.db". The schema version passed
        // is 2.
        putCloudNodeHelpers(accountId, new CloudNodeHelper(getContext(), getDatabaseName() + accountId + ".db",
                null, 2, (int) accountId, getServerRootPath()));
    }

    protected void putCloudNodeHelpers(long accountId, CloudNodeHelper helper) {
        synchronized (mHelpers) {
            mHelpers.put(accountId, helper);
        }
    }

    private SQLiteDatabase getDatabase(Uri uri) {
        // The first path segment must be a decimal account id, or parseLong throws.
        long accountId = Long.parseLong(uri.getPathSegments().get(0));
        synchronized (mHelpers) {
            // The check and the create happen under one lock, so concurrent first calls for an
            // account register only one helper.
            if (!mHelpers.containsKey(accountId)) {
                addDatabase(accountId);
            }
            return mHelpers.get(accountId).getWritableDatabase();
        }
    }

    /** Adds the row or media filter the URI implies to the caller's selection. */
    private String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        // Every URI needs a second segment. A URI holding only the account id throws here.
        String type = segments.get(1);
        if (type.equals("file") && segments.size() > 2) {
            // The row-id placeholder goes after the caller's selection. args() appends the id last
            // to match it.
            return DatabaseUtils.concatenateWhere(selection, "_id=?");
        } else if (type.equals("image")) {
            return DatabaseUtils.concatenateWhere(selection, "media_type=1");
        } else if (type.equals("audio")) {
            return DatabaseUtils.concatenateWhere(selection, "media_type=2");
        } else if (type.equals("video")) {
            return DatabaseUtils.concatenateWhere(selection, "media_type=3");
        }
        return selection;
    }

    /** The caller's arguments, plus the row id of a file/# URI. */
    private String[] args(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(1).equals("file") && segments.size() > 2) {
            // The id goes last, in the same position as the "_id=?" that where() adds.
            return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { segments.get(2) });
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (DEBUG) Log.v(TAG, "query " + uri + " " + selection);
        return getDatabase(uri).query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (DEBUG) Log.v(TAG, "insert " + uri + " " + values);
        long rowId = getDatabase(uri).insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI.
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (DEBUG) Log.v(TAG, "update " + uri + " " + selection);
        return getDatabase(uri).update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    /** Deleting a folder row also deletes everything below it. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (DEBUG) Log.v(TAG, "delete " + uri + " " + selection);
        if (uri.getPathSegments().get(1).equals("database")) {
            long accountId = Long.parseLong(uri.getPathSegments().get(0));
            synchronized (mHelpers) {
                // The helper leaves the map before the file is deleted, so the next access for
                // this account builds a fresh helper and database.
                CloudNodeHelper helper = mHelpers.remove(accountId);
                if (helper != null) {
                    helper.close();
                }
                return getContext().deleteDatabase(getDatabaseName() + accountId + ".db") ? 1 : 0;
            }
        }
        SQLiteDatabase db = getDatabase(uri);
        int count = db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            // Each round deletes the rows whose parent is gone. A folder nested three deep takes
            // three rounds, and a fourth round that deletes nothing ends the loop. Row 0 is never
            // removed this way.
            while (db.delete(TABLE, "_id<>0 AND parent NOT IN (SELECT _id FROM file)", null) > 0) {
                // one level of orphans per round
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
