/*
 * Describes a node to the agent and its clients and crosses processes as a parcelable. Public
 * fields hold the node's name, type, provider authority and capability flags; the package, service
 * and icon id are private, set through setters, and used only to load the icon from the node's
 * package and to build the intent that binds its service. All booleans, including whether
 * privateInfo exists, travel as one eight-element array.
 */
package com.melrolia.cloudagent2.shared.cloudnode;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One installed cloud node, as declared by the cloud-node meta-data of its service.
 */
public class CloudNodeInfo implements Parcelable {

    /** Node settings only the agent reads. */
    public static class PrivateInfo {
        /**
         * Kept only when privateInfo is non-null; a node without PrivateInfo carries none of its
         * settings.
         */
        public boolean rootIsReadOnly;

        public PrivateInfo() {
        }
    }

    public String cloudName;
    public String cloudType;
    /**
     * Authority of the node's content provider; CloudAccountInfo.getFileUri builds account file
     * URIs from it.
     */
    public String authority;
    public boolean supportShareViaLink;
    public boolean supportShareToUser;
    public boolean supportStreaming;
    public boolean supportResumeDownload;
    public boolean supportResumeUpload;
    public boolean supportMultiMedia;
    public PrivateInfo privateInfo;

    /**
     * These three are set only through the setters or from a parcel, and getIcon and
     * getCloudServiceIntent depend on them.
     */
    private String mPackageName;
    private String mServiceName;
    private int mIconResource;

    public CloudNodeInfo() {
    }

    public void setCloudPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setCloudServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public void setIconResource(int resId) {
        mIconResource = resId;
    }

    /**
     * The icon is a resource of the node's own package; null when it cannot be loaded.
     */
    public Drawable getIcon(Context context) {
        try {
            // The resources come from the node's package, since the icon id belongs to that
            // package; any failure, such as the package not being installed, yields null.
            return context.getPackageManager().getResourcesForApplication(mPackageName)
                    .getDrawable(mIconResource, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Explicit intent for binding the node's CloudNodeService. */
    public Intent getCloudServiceIntent() {
        return new Intent().setClassName(mPackageName, mServiceName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cloudName);
        dest.writeString(cloudType);
        dest.writeString(authority);
        dest.writeString(mPackageName);
        dest.writeString(mServiceName);
        dest.writeInt(mIconResource);
        // Index order is the contract with createFromParcel: 0 to 5 are the support flags, 6 says
        // whether privateInfo exists and 7 holds its rootIsReadOnly, written false when absent.
        dest.writeBooleanArray(new boolean[] { supportShareViaLink, supportShareToUser,
                supportStreaming, supportResumeDownload, supportResumeUpload, supportMultiMedia,
                privateInfo != null, privateInfo != null && privateInfo.rootIsReadOnly });
    }

    public static final Parcelable.Creator<CloudNodeInfo> CREATOR = new Parcelable.Creator<CloudNodeInfo>() {
        @Override
        public CloudNodeInfo createFromParcel(Parcel in) {
            CloudNodeInfo info = new CloudNodeInfo();
            info.cloudName = in.readString();
            info.cloudType = in.readString();
            info.authority = in.readString();
            info.mPackageName = in.readString();
            info.mServiceName = in.readString();
            info.mIconResource = in.readInt();
            // createBooleanArray reads the length that writeBooleanArray wrote, so the array has
            // the eight entries written above.
            boolean[] flags = in.createBooleanArray();
            info.supportShareViaLink = flags[0];
            info.supportShareToUser = flags[1];
            info.supportStreaming = flags[2];
            info.supportResumeDownload = flags[3];
            info.supportResumeUpload = flags[4];
            info.supportMultiMedia = flags[5];
            // A null privateInfo on the sender stays null here instead of becoming an empty
            // PrivateInfo.
            if (flags[6]) {
                info.privateInfo = new PrivateInfo();
                info.privateInfo.rootIsReadOnly = flags[7];
            }
            return info;
        }

        @Override
        public CloudNodeInfo[] newArray(int size) {
            return new CloudNodeInfo[size];
        }
    };
}
