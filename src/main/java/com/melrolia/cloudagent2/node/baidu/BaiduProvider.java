/*
 * Plugs one cloud's authority, database name and server root path into the shared
 * CloudNodeProvider. Its static helpers build the per-account content URIs that address each
 * table.
 */
package com.melrolia.cloudagent2.node.baidu;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

public class BaiduProvider extends CloudNodeProvider {

    public static final String AUTHORITY = "com.melrolia.cloudagent2.node.baidu";
    public static final String DBNAME = "Baiduyun"; 

    @Override
    public boolean onCreate() {
        // The inherited TAG and DEBUG are assigned before super.onCreate runs.
        TAG = BaiduProvider.class.getSimpleName();
        DEBUG = false;
    	return super.onCreate();
    }

    /**
     * Each URI puts the account id and then the table name as path segments under AUTHORITY;
     * account 7 gives the segments 7 and file.
     */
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
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDatabaseName() {
        return DBNAME;
    }
    
    @Override
    public String getServerRootPath() {
    	return "/apps/Contacts_App";
    }
}
