/*
 * Upload record that adds source path, target folder and name, and parent upload id to the shared
 * download/upload item, read from a cursor row and written back as ContentValues.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class UploadInfo extends DownloadUploadInfo {

	public String sourceFilePath;
	public long targetFolderId;
	@Deprecated
	public String targetFolderPath;
	@Deprecated
	public long targetFileId;
	public String targetFileName;
	public long parentUploadId;
	public long newFileId;
	public List<UploadInfo> taskGroup;

	public UploadInfo() {
	}

	public UploadInfo(Context context, Cursor cursor) {
		super(context, cursor);

		sourceFilePath = cursor.getString(cursor.getColumnIndex("SourcePath"));
		targetFolderId = cursor.getLong(cursor.getColumnIndex("TargetFolderId"));
		targetFileName = cursor.getString(cursor.getColumnIndex("TargetFileName"));
		parentUploadId = cursor.getLong(cursor.getColumnIndex("ParentUploadId"));
		// Mirrors the source path into the shared localFilePath, which ThreadPool logs for every
		// item.
		localFilePath = sourceFilePath;
	}

	@Override
	public ContentValues toContentValues() {
		// Only four upload columns are added; the deprecated fields, newFileId and taskGroup are
		// not persisted.
		ContentValues cvs = super.toContentValues();
		cvs.put("SourcePath", sourceFilePath);
		cvs.put("TargetFileName", targetFileName);
		cvs.put("TargetFolderId", targetFolderId);
		cvs.put("ParentUploadId", parentUploadId);
		return cvs;
	}
}
