/*
 * Carries an account between processes and into the account table: toContentValues maps fields to
 * column names, while writeToParcel and CREATOR move it across binder calls. The file URI and
 * appid helpers are built from id, and getFileUri also needs cloudNodeInfo. The parcel write and
 * read orders must stay in step field by field, or every later field is read into the wrong place.
 */
package com.melrolia.cloudagent2.shared;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;

/**
 * One row of CloudProvider2's account table, plus the node it belongs to.
 */
public class CloudAccountInfo implements Parcelable {
    /**
     * Row id; stays 0 on a freshly built object and is never put into ContentValues, so callers
     * pass it separately, as updateAccount takes accountId.
     */
    public long id;
    public String accountName;
    public String displayName;
    public String cloudType;
    public String userName;
    public String password;
    public String refreshToken;
    public String accessToken;
    public String serverAddr;
    /**
     * data1 to data4 are per-node fields; the Sina VDisk node keeps the token expiry in data1 as
     * epoch milliseconds.
     */
    public String data1;
    public String data2;
    public String data3;
    public String data4;
    public String syncData1;
    public String syncData2;
    public String syncData3;
    /** Not stored in the table; set from the installed nodes when the account is loaded. */
    public CloudNodeInfo cloudNodeInfo;

    public CloudAccountInfo() {
    }

    /**
     * Only the fields that are set, so a partial object updates just those columns. Never _id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Column names differ from field names in case and spelling, e.g. refreshToken goes to
        // "Refreshtoken" and serverAddr to "serverAddress".
        put(values, "AccountName", accountName);
        put(values, "DisplayName", displayName);
        put(values, "CloudType", cloudType);
        put(values, "UserName", userName);
        put(values, "Password", password);
        put(values, "Refreshtoken", refreshToken);
        put(values, "Accesstoken", accessToken);
        put(values, "serverAddress", serverAddr);
        put(values, "data1", data1);
        put(values, "data2", data2);
        put(values, "data3", data3);
        put(values, "data4", data4);
        put(values, "syncData1", syncData1);
        put(values, "syncData2", syncData2);
        put(values, "syncData3", syncData3);
        return values;
    }

    private static void put(ContentValues values, String key, String value) {
        // Only null is skipped: an empty string, such as the password the login screen sets, is
        // still written.
        if (value != null) {
            values.put(key, value);
        }
    }

    /** The file table of this account in its node's provider. */
    public Uri getFileUri() {
        return Uri.parse("content://" + cloudNodeInfo.authority + "/" + id + "/file");
    }

    /**
     * An appid for requests to CloudService, unique per tag; CloudService reads the account id
     * after the last "/". The tag must not contain "/".
     */
    public String getAppId(Context context, String tag) {
        // For package pkg, tag list and id 7 this gives pkg/list/7.
        return context.getPackageName() + "/" + tag + "/" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(accountName);
        dest.writeString(displayName);
        dest.writeString(cloudType);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(refreshToken);
        dest.writeString(accessToken);
        dest.writeString(serverAddr);
        dest.writeString(data1);
        dest.writeString(data2);
        dest.writeString(data3);
        dest.writeString(data4);
        dest.writeString(syncData1);
        dest.writeString(syncData2);
        dest.writeString(syncData3);
        // writeParcelable accepts null, so an account without a node round-trips with
        // cloudNodeInfo null.
        dest.writeParcelable(cloudNodeInfo, flags);
    }

    public static final Parcelable.Creator<CloudAccountInfo> CREATOR = new Parcelable.Creator<CloudAccountInfo>() {
        @Override
        public CloudAccountInfo createFromParcel(Parcel in) {
            CloudAccountInfo info = new CloudAccountInfo();
            info.id = in.readLong();
            info.accountName = in.readString();
            info.displayName = in.readString();
            info.cloudType = in.readString();
            info.userName = in.readString();
            info.password = in.readString();
            info.refreshToken = in.readString();
            info.accessToken = in.readString();
            info.serverAddr = in.readString();
            info.data1 = in.readString();
            info.data2 = in.readString();
            info.data3 = in.readString();
            info.data4 = in.readString();
            info.syncData1 = in.readString();
            info.syncData2 = in.readString();
            info.syncData3 = in.readString();
            // The class loader of CloudNodeInfo is passed so the nested parcelable's class can be
            // found when the parcel is read.
            info.cloudNodeInfo = in.readParcelable(CloudNodeInfo.class.getClassLoader());
            return info;
        }

        @Override
        public CloudAccountInfo[] newArray(int size) {
            return new CloudAccountInfo[size];
        }
    };
}
