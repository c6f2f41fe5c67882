/*
 * Adapts CloudNodeProvider to the Dalnetia node by supplying its database name, authority and a
 * root path of "/". It also provides static builders for per-account content URIs under that
 * authority.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

public class DalnetiaCloudProvider extends CloudNodeProvider {

	public static final String DBNAME = "Dalnetia";
	public static final String AUTHORITY = DalnetiaCloudConstants.DALNETIA_CLOUD_TYPE;

	@Override
	public boolean onCreate() {
		// These inherited fields are set before super.onCreate() runs.
		TAG = "DalnetiaCloudProvider";
		DEBUG = true;

		return super.onCreate();
	}

	@Override
	public String getDatabaseName() {
		return DBNAME;
	}

	@Override
	public String getAuthority() {
		return AUTHORITY;
	}

    @Override
    public String getServerRootPath() {
        return "/";
    }

	public static Uri getFileContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/"
				+ "file");
	}

	public static Uri getImageContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/"
				+ "image");
	}

	public static Uri getVideoContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/"
				+ "video");
	}

	public static Uri getDatabaseContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/"
				+ "database");
	}
	
	/**
	 * Unlike the other builders, this one appends two segments, audio/media.
	 */
	public static Uri getAudioContentUri(long accountId) {
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/"
				+ "audio/media");
	}
}
