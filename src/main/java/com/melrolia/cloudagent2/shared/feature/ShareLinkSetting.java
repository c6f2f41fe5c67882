/*
 * Holds no fields: its parcel form is empty and each unparcelling builds a new blank instance.
 */
package com.melrolia.cloudagent2.shared.feature;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Share-link setting for a file, passed through to a node service unread.
 */
public class ShareLinkSetting implements Parcelable {

    public ShareLinkSetting() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, matching createFromParcel, which reads nothing; any field added later must
     * be written and read in the same order in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ShareLinkSetting> CREATOR = new Parcelable.Creator<ShareLinkSetting>() {
        @Override
        public ShareLinkSetting createFromParcel(Parcel in) {
            return new ShareLinkSetting();
        }

        @Override
        public ShareLinkSetting[] newArray(int size) {
            return new ShareLinkSetting[size];
        }
    };
}
