/*
 * Discovers installed cloud node services and stored cloud accounts, and keeps both in static
 * arrays that are filled on first use. Node discovery queries services for the CloudNode action,
 * reads each one's XML meta-data into a CloudNodeInfo, then broadcasts CLOUD_NODE_CHANGE. Accounts
 * are read from the account content provider, and each is linked to the node of its cloud type.
 * Because accounts are matched against the node list, the node cache is loaded before any account
 * is built, and account rows with no matching node are dropped. The lookup helpers scan these
 * arrays linearly and return null when nothing matches.
 */
package com.melrolia.cloudagent2.service.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class CloudNodeUtil {
    /**
     * The root element of a node's meta-data XML must have this name; any other root skips that
     * service.
     */
    public static final String ATTR_NAME = "cloud-node";
    /**
     * Meta-data key under which each node service points to its XML description.
     */
    public static final String META_DATA_NAME = "com.melrolia.cloudagent2.CloudNode";
    private static final String TAG = "CloudNodeUtil";
    /**
     * Null means not loaded yet; after a scan it holds an array that may be empty but is not null.
     */
    private static CloudNodeInfo[] sCloudNodeList = null;
    private static CloudAccountInfo[] sCloudAccountList = null;

    public static CloudNodeInfo[] getCloudNodeList(Context context) {
        // Loads only on the first call; later calls return the cached array until updateCloudNode
        // runs again.
        if (sCloudNodeList == null) {
            updateCloudNode(context);
        }
        return sCloudNodeList;
    }

    /**
     * Scans installed cloud node services, rebuilds the cached node list and
     * broadcasts CLOUD_NODE_CHANGE.
     */
    public static synchronized void updateCloudNode(Context context) {
        Log.d(TAG, "updateCloudNode()");
        ArrayList<CloudNodeInfo> list = new ArrayList<CloudNodeInfo>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("com.melrolia.cloudagent2.CloudNode");

        // GET_META_DATA is needed so that loadXmlMetaData below can find the service's meta-data
        // entry.
        for (ResolveInfo resolveInfo : pm.queryIntentServices(
                intent,
                PackageManager.GET_META_DATA)) {
            ServiceInfo info = resolveInfo.serviceInfo;
            XmlResourceParser parser = null;
            try {
                parser = info.loadXmlMetaData(pm, META_DATA_NAME);
                // Services that declare the action but have no meta-data entry are not listed.
                if (parser == null) {
                    continue;
                }
                // get attributes
                Log.v(TAG, "getCloudNodeList(): get item " + info.name);
                // Skips the XML prolog to the first element; if the document has none, the loop
                // stops at END_DOCUMENT, getName returns null and the tag check below rejects it.
                int state;
                do {
                    state = parser.next();
                } while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.START_TAG);

                String tagName = parser.getName();
                if (!ATTR_NAME.equals(tagName)) {
                    Log.e(TAG, "getCloudNodeList(): Error tag name: " + tagName + " of " + info.name);
                    // A continue inside try still passes through finally, so the parser is closed.
                    continue;
                }
                AttributeSet attributes = Xml.asAttributeSet(parser);

                CloudNodeInfo cloudNodeInfo = new CloudNodeInfo();
                cloudNodeInfo.setCloudPackageName(info.packageName);
                cloudNodeInfo.setCloudServiceName(info.name);
                if (cloudNodeInfo.privateInfo == null) {
                    cloudNodeInfo.privateInfo = new CloudNodeInfo.PrivateInfo();
                }
                // Attribute names are matched exactly, except cloudType, which is compared
                // ignoring case; boolean flags use false as their default, and unknown names are
                // only logged.
                for (int ii = 0; ii < attributes.getAttributeCount(); ++ii) {
                    tagName = attributes.getAttributeName(ii);
                    if (tagName.equals("icon")) {
                        int iconResId = attributes.getAttributeResourceValue(ii, 0);
                        cloudNodeInfo.setIconResource(iconResId);
                    } else if (tagName.equals("name")) {
                        // The name attribute holds a string resource id, which is resolved against
                        // the service's own package rather than this app's resources.
                        int id = attributes.getAttributeResourceValue(ii, 0);
                        cloudNodeInfo.cloudName = pm.getText(
                                info.packageName, id, info.applicationInfo).toString();
                    } else if (tagName.equalsIgnoreCase("cloudType")) {
                        cloudNodeInfo.cloudType = attributes.getAttributeValue(ii);
                    } else if (tagName.equals("CloudAuthority")) {
                        cloudNodeInfo.authority = attributes.getAttributeValue(ii);
                    } else if (tagName.equals("supportShareViaLink")) {
                        cloudNodeInfo.supportShareViaLink = attributes.getAttributeBooleanValue(ii, false);
                    } else if (tagName.equals("supportSharedToUser")) {
                        // The XML attribute supportSharedToUser fills the field
                        // supportShareToUser.
                        cloudNodeInfo.supportShareToUser = attributes.getAttributeBooleanValue(ii, false);
                    } else if (tagName.equals("supportStreaming")) {
                        cloudNodeInfo.supportStreaming = attributes.getAttributeBooleanValue(ii, false);
                    } else if (tagName.equals("supportResumeDownload")) {
                        cloudNodeInfo.supportResumeDownload = attributes.getAttributeBooleanValue(ii, false);
                    } else if (tagName.equals("supportResumeUpload")) {
                        cloudNodeInfo.supportResumeUpload = attributes.getAttributeBooleanValue(ii, false);
                    } else if (tagName.equals("supportMultiMedia")) {
                        cloudNodeInfo.supportMultiMedia = attributes.getAttributeBooleanValue(ii, false);
                    } else if(tagName.equals("rootReadOnly")){
                        cloudNodeInfo.privateInfo.rootIsReadOnly = attributes.getAttributeBooleanValue(ii, false);
                    }
                    else {
                        Log.e(TAG, "getCloudNodeList(): unknow tag:" + tagName + ", val=" + attributes.getAttributeValue(ii));
                    }
                }

                list.add(cloudNodeInfo);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        }
        // The cache is replaced in one assignment after the scan, and the broadcast is sent on
        // every rescan, even when the list is unchanged.
        sCloudNodeList = list.toArray(new CloudNodeInfo[0]);
        Intent changedIntent = new Intent("com.melrolia.cloudagent2.CLOUD_NODE_CHANGE");
        context.sendBroadcast(changedIntent);
    }

    /**
     * Rebuilds the account cache from every row of the account provider. It runs under the class
     * lock that updateCloudNode also takes; the nested node scan that getCloudNode may start
     * re-enters that lock without blocking.
     */
    public static synchronized void updateCloudAccount(Context context) {
        Log.d(TAG, "updateCloudAccount");
        ArrayList<CloudAccountInfo> list = new ArrayList<CloudAccountInfo>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CloudContract.Account.CONTENT_URI, null, null, null, null);
            // A null or empty cursor leaves the list empty, so the cache becomes an empty array
            // rather than null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CloudAccountInfo accountInfo = retriveAccountFromCursor(context, cursor);
                    if (accountInfo != null) {
                        list.add(accountInfo);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part way through keeps the accounts read before it.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        sCloudAccountList = list.toArray(new CloudAccountInfo[0]);

    }

    /**
     * Synchronized, so that concurrent first callers do not both run the load; returns the cached
     * array, which may be empty.
     */
    public static synchronized CloudAccountInfo[] getCloudAccounts(Context context) {
        if (sCloudAccountList == null) {
            updateCloudAccount(context);
        }
        return sCloudAccountList;
    }

    public static CloudAccountInfo getCloudAccount(Context context, long accountId) {
        CloudAccountInfo[] accounts = getCloudAccounts(context);
        // Linear search by row id; returns null when no cached account has that id. A row added
        // after the cache was built is found only after updateCloudAccount runs again.
        for (CloudAccountInfo account : accounts) {
            if (account.id == accountId) {
                return account;
            }
        }
        return null;
    }

    /**
     * Columns are read by name from the account row. The row is rejected with null when its
     * cloudType has no installed node, so every cached account carries a non-null cloudNodeInfo.
     */
    private static CloudAccountInfo retriveAccountFromCursor(Context context, Cursor cursor) {
        CloudAccountInfo accountInfo = new CloudAccountInfo();
        accountInfo.id = cursor.getLong(cursor.getColumnIndex("_id"));
        accountInfo.accountName = cursor.getString(cursor.getColumnIndex("AccountName"));
        accountInfo.displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
        accountInfo.cloudType = cursor.getString(cursor.getColumnIndex("CloudType"));
        accountInfo.userName = cursor.getString(cursor.getColumnIndex("UserName"));
        accountInfo.refreshToken = cursor.getString(cursor.getColumnIndex("Refreshtoken"));
        accountInfo.accessToken = cursor.getString(cursor.getColumnIndex("Accesstoken"));
        accountInfo.serverAddr = cursor.getString(cursor.getColumnIndex("serverAddress"));

        accountInfo.data1 = cursor.getString(cursor.getColumnIndex("data1"));
        accountInfo.data2 = cursor.getString(cursor.getColumnIndex("data2"));
        accountInfo.data3 = cursor.getString(cursor.getColumnIndex("data3"));
        accountInfo.data4 = cursor.getString(cursor.getColumnIndex("data4"));
        accountInfo.syncData1 = cursor.getString(cursor.getColumnIndex("syncData1"));
        accountInfo.syncData2 = cursor.getString(cursor.getColumnIndex("syncData2"));
        accountInfo.syncData3 = cursor.getString(cursor.getColumnIndex("syncData3"));

        CloudNodeInfo nodeInfo = getCloudNode(context, accountInfo.cloudType);
        if (nodeInfo == null) {
            Log.e(TAG, "retriveAccountFromCursor(): error! Cloud node not found! " + accountInfo.cloudType);
            return null;
        } else {
            accountInfo.cloudNodeInfo = nodeInfo;
        }
        return accountInfo;
    }

    /**
     * Rescans nodes if the cache is empty; a node with no cloudType attribute matches no type.
     */
    public static CloudNodeInfo getCloudNode(Context context, String cloudType) {
        // Only a null cache triggers a scan; an empty array is searched as it is and yields null.
        if (sCloudNodeList == null) {
            updateCloudNode(context);
        }
        for (CloudNodeInfo nodeInfo : sCloudNodeList) {
            // The match is exact and case-sensitive; a null cloudType argument never matches,
            // since equals(null) is false.
            if (nodeInfo.cloudType != null && nodeInfo.cloudType.equals(cloudType)) {
                return nodeInfo;
            }
        }
        return null;
    }

    /**
     * Builds a new proxy on each call rather than caching one; returns null for an unknown cloud
     * type.
     */
    public static CloudNodeServiceProxy getCloudNodeServiceProxy(Context context, String cloudType) {
        CloudNodeInfo nodeInfo = getCloudNode(context, cloudType);
        if (nodeInfo == null) {
            Log.e(TAG, "Cannot find this cloud type:" + cloudType);
            return null;
        }

        return new CloudNodeServiceProxy(context, nodeInfo.getCloudServiceIntent());
    }

}
