package com.melrolia.cloudagent2.node.kanbox;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

/**
 * Content provider keyed by account id; each account gets its own database file.
 */
public class KanboxCloudProvider extends CloudNodeProvider {
    /**
     * Used in the content URIs below and by the service's FileListUtil.
     */
    public static final String AUTHORITY = "com.melrolia.cloudagent2.node.kanbox";
    public static final String DBNAME = "Kanbox";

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

    /**
     * Same layout as the file URI, ending in "database".
     */
    public static Uri getDatabaseContentUri(long accountId) {
        return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/database");
    }
}
