/*
 * Holds one download row: the remote source as path and id, and the local target path whose parent
 * folder is derived rather than stored.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.List;

public class DownloadInfo extends DownloadUploadInfo{
	public String sourceFilePath;
	public long sourceFileId;
	public String targetFilePath;
	public String targetFolderPath;
	public List<DownloadInfo> taskGroup;
	public DownloadInfo(){}
	
	public DownloadInfo(Context context, Cursor cursor){
		super(context,cursor);
		sourceFileId = cursor.getLong(cursor.getColumnIndex("SourceFileId"));
		sourceFilePath = cursor.getString(cursor.getColumnIndex("SourcePath"));
		targetFilePath = cursor.getString(cursor.getColumnIndex("TargetPath"));
		// Derived from TargetPath, so it is not written back in toContentValues.
		targetFolderPath = new File(targetFilePath).getParent();
		// Overrides the LocalFilePath column read by the superclass, so for downloads the local
		// path is always the target path.
		this.localFilePath = targetFilePath;
	}
	
	@Override
	public ContentValues toContentValues(){
		ContentValues cv = super.toContentValues();
		cv.put("SourcePath", sourceFilePath);
		cv.put("SourceFileId", sourceFileId);
		cv.put("TargetPath", targetFilePath);
		return cv;
	}
	
}
