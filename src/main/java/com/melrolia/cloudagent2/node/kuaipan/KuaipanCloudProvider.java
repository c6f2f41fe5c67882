/*
 * Kuaipan content provider built on the shared cloud-node provider. It supplies the authority,
 * database name and server root path, and builds per-account content URIs under that authority. It
 * also registers one SQLite helper per account, whose database file is named Kuaipan followed by
 * the account id, for example Kuaipan7.db.
 */
package com.melrolia.cloudagent2.node.kuaipan;

import android.net.Uri;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeProvider;

public class KuaipanCloudProvider extends CloudNodeProvider {
    public static final String AUTHORITY = KuaipanCloudConstants.KUAIPAN_CLOUD_TYPE;

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    public static final String DBNAME = "Kuaipan";
    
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
        return KuaipanCloudConstants.ROOT_PATH;
    }
    
    @Override
    protected void addDatabase(long accountId){
        // Base registration runs first, then the Kuaipan helper is registered under the same id.
        super.addDatabase(accountId);  
        // The helper is created with schema version 2 and no cursor factory, and the account id is
        // cast to int, which keeps only its low 32 bits.
        putCloudNodeHelpers(accountId, new KuaipanCloudDatabaseHelper(getContext(), getDatabaseName() 
                + accountId + ".db", null, 2, (int)accountId,getServerRootPath()));
    }
}
