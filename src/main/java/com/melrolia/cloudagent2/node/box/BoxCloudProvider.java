/*
 * Plugs Box into CloudNodeProvider: the authority is the Box cloud type, database files are named
 * Box plus the account id, and each account gets a BoxCloudDatabaseHelper rooted at the Box root
 * path. Static helpers build the per-account content URIs for the file, image, video and database
 * paths.
 */
package com.melrolia.cloudagent2.node.box;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

public class BoxCloudProvider extends CloudNodeProvider {

	public static final String AUTHORITY = BoxCloudConstants.BOX_CLOUD_TYPE;
	public static final String DBNAME = "Box";

	@Override
	public boolean onCreate() {
		TAG = BoxCloudProvider.class.getSimpleName();
		DEBUG = false;
		return super.onCreate();
	}

	@Override
	protected void addDatabase(long accountId) {
		super.addDatabase(accountId);
		putCloudNodeHelpers(accountId, new BoxCloudDatabaseHelper(getContext(), getDatabaseName() + accountId + ".db",
				null, 2, (int) accountId,
				BoxCloudConstants.ROOT_PATH));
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
		return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/database");
	}

	@Override
	public String getServerRootPath() {
		return BoxCloudConstants.ROOT_PATH;
	}

}
