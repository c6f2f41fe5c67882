/*
 * Registers Dropbox as a CloudNodeProvider. onCreate sets logging before the base setup runs, and
 * the overrides supply this node's authority, database name and root path. Static helpers build
 * content URIs for each account.
 */
package com.melrolia.cloudagent2.node.dropbox;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

/**
 * Dropbox is implementation of CloudNodeProvider
 */
public class DropboxCloudProvider extends CloudNodeProvider{


    public static final String AUTHORITY = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;

	public static final String DBNAME = "Dropbox";
    
    @Override
    public boolean onCreate() {
    	// These are set before super.onCreate() so that base setup sees the Dropbox tag with debug
    	// off.
    	TAG = "DropboxCloudProvider";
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
        return Uri.parse("content://" + DropboxCloudProvider.AUTHORITY
                + "/" + accountId + "/file");
    }

	public static Uri getImageContentUri(long accountId) {
        return Uri.parse("content://" + DropboxCloudProvider.AUTHORITY
                + "/" + accountId + "/image");
    }
    
	public static Uri getVideoContentUri(long accountId) {
        return Uri.parse("content://" + DropboxCloudProvider.AUTHORITY
                + "/" + accountId + "/video");
    }
	
	public static Uri getDatabaseContentUri(long accountId) {
        return Uri.parse("content://" + DropboxCloudProvider.AUTHORITY
                + "/" + accountId + "/database");
    }

	@Override
	public String getServerRootPath() {
		// This matches DropboxCloudConstants.ROOT_PATH but is written out here.
		return "/";
	}
}
