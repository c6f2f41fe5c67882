/*
 * Bundles what a caller needs to talk to one cloud node service: the node's description, an
 * optional account, a service proxy built from the node's service intent, and a replaceable
 * callback. Either the caller supplies the node directly, or an account id is resolved through
 * CloudNodeUtil's cached account and node lists, which throws an exception when either lookup
 * comes up empty.
 */
package com.melrolia.cloudagent2.service.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;

public class AppidContext {
    private static final String TAG = "AppidContext";
    public Uri uri;
    public CloudNodeInfo cloudNodeInfo;
    public CloudAccountInfo cloudAccountInfo;
    public String accessToken;
    public CloudNodeServiceProxy serviceProxy;
    private ICloudServiceCallback mCallback = null;
    private Context mContext;
    private String mAppid;

    /**
     * Leaves cloudAccountInfo null, and builds the proxy from the node passed in, so a null node
     * throws a NullPointerException here.
     */
    public AppidContext(Context context, String appid, CloudNodeInfo cloudNodeinfo) {
        mContext = context;
        mAppid = appid;
        this.cloudNodeInfo = cloudNodeinfo;
        serviceProxy = new CloudNodeServiceProxy(context, cloudNodeInfo.getCloudServiceIntent());
    }

    public AppidContext(Context context, long accountId) throws Exception {
        mContext = context;
        // Builds an id from the account number, e.g. account 7 gives CloudAgent2/AppidContext/7.
        mAppid = "CloudAgent2/AppidContext/" + accountId;

        CloudAccountInfo accountInfo = CloudNodeUtil.getCloudAccount(mContext, accountId);
        if (accountInfo == null) {
            Log.e(TAG, "AppidContext(): cannot find the account:" + accountId);
            throw new Exception("cloudAccountInfo is null");
        }
        // The node is looked up by the account's cloudType, so an account whose type has no
        // installed node is rejected.
        CloudNodeInfo cloudNodeinfo = CloudNodeUtil.getCloudNode(mContext, accountInfo.cloudType);
        if (cloudNodeinfo == null) {
            Log.e(TAG, "AppidContext(): cannot find the cloud type:" + accountInfo.cloudType);
            throw new Exception("cloudNodeinfo is null");
        }

        this.cloudNodeInfo = cloudNodeinfo;
        this.cloudAccountInfo = accountInfo;
        serviceProxy = new CloudNodeServiceProxy(context, cloudNodeInfo.getCloudServiceIntent());
    }

    /**
     * Only one callback is kept; a second call overwrites the first and logs that it did.
     */
    public void setCallback(ICloudServiceCallback callback) {
        if (mCallback != null) {
            Log.i(TAG, "setCallback(): callback already exist, replace it. appid=" + mAppid);
        }
        mCallback = callback;
    }

    public ICloudServiceCallback getCallback() {
        if (mCallback == null) {
            Log.d(TAG, "getCallback(): callback is null, appid=" + mAppid);
        }
        return mCallback;
    }

    public String getAppid() {
        return mAppid;
    }

}
