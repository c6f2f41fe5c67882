/*
 * Holds no fields, so its parcel form carries no bytes and every read yields a fresh empty
 * instance.
 */
package com.melrolia.cloudagent2.shared.feature;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Share-link state of a file, passed through from a node service unread.
 */
public class ShareLinkInfo implements Parcelable {

    public ShareLinkInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing; createFromParcel reads nothing back, and the two must stay matched if fields
     * are added.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ShareLinkInfo> CREATOR = new Parcelable.Creator<ShareLinkInfo>() {
        @Override
        public ShareLinkInfo createFromParcel(Parcel in) {
            return new ShareLinkInfo();
        }

        @Override
        public ShareLinkInfo[] newArray(int size) {
            return new ShareLinkInfo[size];
        }
    };
}
