/*
 * Supplies CloudNodeProvider with this node's authority, database name and server root path, and
 * builds per-account content URIs under that authority.
 */
package com.melrolia.cloudagent2.node.sinavdisk;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

/**
 * Content provider for Sina VDisk accounts; each account gets its own database file, rooted at the
 * app folder "/".
 */
public class SinaVDiskProvider extends CloudNodeProvider {
    public static final String AUTHORITY = "com.melrolia.cloudagent2.node.sinavdisk";
    public static final String DBNAME = "SinaVDisk";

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
        return "/";
    }

    public static Uri getFileContentUri(long accountId) {
        return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/file");
    }

    public static Uri getDatabaseContentUri(long accountId) {
        return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/database");
    }
}
