package com.melrolia.cloudagent2.node.googledrive;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

public class GoogleDriveCloudProvider extends CloudNodeProvider {
	
	public static final String AUTHORITY = "com.melrolia.cloudagent2.node.googledrive";
	
	public static final String DBNAME = "GoogleDrive";

	@Override
	public boolean onCreate() {
		
		// These inherited fields are assigned before super.onCreate runs.
		TAG = "GoogleDriveCloudProvider";
		DEBUG = false;
		
		return super.onCreate();
	}
	
	@Override
	public String getAuthority() {
		return AUTHORITY;
	}
	@Override
	public String getDatabaseName() {
		return DBNAME;
	}
	public static Uri getFileContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/file");
	}
	public static Uri getImageContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/image");
	}
	public static Uri getVideoContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/video");
	}
	public static Uri getDatabaseContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId +"/database");
	}
	@Override
	public String getServerRootPath() {
		return "/";
	}

}
