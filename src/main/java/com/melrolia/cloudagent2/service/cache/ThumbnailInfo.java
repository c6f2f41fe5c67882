/*
 * Holds one row of the thumbnail table as public fields. The Cursor constructor copies each column
 * by name from the row the cursor is on, and toThumbnailContentValues writes the same nine columns
 * back, with thumbnailPath stored in the CachePath column.
 */
package com.melrolia.cloudagent2.service.cache;

import android.content.ContentValues;
import android.database.Cursor;

public class ThumbnailInfo {
	public long accountId;
    public long fileId;
    public String thumbnailPath;
    public int width;
    public int height;
    public int accessCount;
    public long createTime;
    public String mimeType;
    public long lastAccessTime;

    /**
     * Produces the same nine columns the Cursor constructor reads, so a row read and written back
     * keeps its values, with thumbnailPath mapped to CachePath.
     */
    public ContentValues toThumbnailContentValues() {
        ContentValues cvs = new ContentValues();
        cvs.put("AccountId", accountId);
        cvs.put("FileId", fileId);
        cvs.put("CachePath", thumbnailPath);
        cvs.put("Width", width);
        cvs.put("Height", height);
        cvs.put("AccessCount", accessCount);
        cvs.put("CreateTime", createTime);
        cvs.put("MimeType", mimeType);
        cvs.put("LastAccessTime", lastAccessTime);
        return cvs;
    }

    public ThumbnailInfo(Cursor cursor) {
        // A null or empty cursor throws IllegalStateException. Otherwise the caller must already
        // have moved the cursor onto a row, because the reads below use its current position.
        if (cursor == null || cursor.getCount() <= 0) {
            throw new IllegalStateException();
        }
        this.accountId = cursor.getLong(cursor.getColumnIndex("AccountId"));
        this.fileId = cursor.getLong(cursor.getColumnIndex("FileId"));
        this.thumbnailPath = cursor.getString(cursor.getColumnIndex("CachePath"));
        this.width = cursor.getInt(cursor.getColumnIndex("Width"));
        this.height = cursor.getInt(cursor.getColumnIndex("Height"));
        this.accessCount = cursor.getInt(cursor.getColumnIndex("AccessCount"));
        this.createTime = cursor.getLong(cursor.getColumnIndex("CreateTime"));
        this.lastAccessTime = cursor.getLong(cursor.getColumnIndex("LastAccessTime"));
        this.mimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
    }
}
