/*
 * A parcelable value of storage name and its free, used and total sizes, passed in the array of
 * ICloudServiceCallback.resQuotaMulti. writeToParcel writes the fields in the order the
 * constructor takes them, so createFromParcel can feed its reads straight into the constructor.
 */
package com.melrolia.cloudagent2.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Usage of one storage of an account, in bytes.
 */
public class StorageQuota implements Parcelable {
    public String storageName;
    public long freeSize;
    public long usedSize;
    public long totalSize;

    public StorageQuota(String storageName, long freeSize, long usedSize, long totalSize) {
        this.storageName = storageName;
        this.freeSize = freeSize;
        this.usedSize = usedSize;
        this.totalSize = totalSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storageName);
        dest.writeLong(freeSize);
        dest.writeLong(usedSize);
        dest.writeLong(totalSize);
    }

    public static final Parcelable.Creator<StorageQuota> CREATOR = new Parcelable.Creator<StorageQuota>() {
        @Override
        public StorageQuota createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in write order: name,
            // free, used, total.
            return new StorageQuota(in.readString(), in.readLong(), in.readLong(), in.readLong());
        }

        @Override
        public StorageQuota[] newArray(int size) {
            return new StorageQuota[size];
        }
    };
}
