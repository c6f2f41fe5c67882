/*
 * Holds one row of the file cache table as public fields. The Cursor constructor copies each
 * column by name from the row the cursor is on, and toContentValues writes the same eight columns
 * back under the same names.
 */
package com.melrolia.cloudagent2.service.cache;

import android.content.ContentValues;
import android.database.Cursor;

public class FileCacheInfo {
	public long accountId;
    public long fileId;
    public String cachePath;
    public long size;
    public int accessCount;
    public long createTime;
    public String mimeType;
    public long lastAccessTime;

    /**
     * Writes the file cache columns.
     */
    public ContentValues toContentValues() {
        ContentValues cvs = new ContentValues();
        cvs.put("AccountId", accountId);
        cvs.put("FileId", fileId);
        cvs.put("CachePath", cachePath);
        cvs.put("Size", size);
        cvs.put("AccessCount", accessCount);
        cvs.put("CreateTime", createTime);
        cvs.put("MimeType", mimeType);
        cvs.put("LastAccessTime", lastAccessTime);
        return cvs;
    }

    public FileCacheInfo(Cursor cursor) {
        // A null or empty cursor throws IllegalStateException. Otherwise the caller must already
        // have moved the cursor onto a row, because the reads below use its current position.
        if (cursor == null || cursor.getCount() <= 0) {
            throw new IllegalStateException();
        }
        this.accountId = cursor.getLong(cursor.getColumnIndex("AccountId"));
        this.fileId = cursor.getLong(cursor.getColumnIndex("FileId"));
        this.cachePath = cursor.getString(cursor.getColumnIndex("CachePath"));
        this.size = cursor.getLong(cursor.getColumnIndex("Size"));
        this.accessCount = cursor.getInt(cursor.getColumnIndex("AccessCount"));
        this.createTime = cursor.getLong(cursor.getColumnIndex("CreateTime"));
        this.lastAccessTime = cursor.getLong(cursor.getColumnIndex("LastAccessTime"));
        this.mimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
    }
}
