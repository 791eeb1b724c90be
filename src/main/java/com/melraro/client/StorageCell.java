/*
 * Peer-unit resource tagged "SC": the no-argument constructor sets the tag, and CREATOR with the
 * Parcel constructor lets Android rebuild instances from a Parcel through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "SC" of a peer unit: a platform storage cell.
 */
public class StorageCell extends PeerUnitRes {
    public static final Parcelable.Creator<StorageCell> CREATOR = new Creator<StorageCell>() {
        @Override
        public StorageCell createFromParcel(Parcel source) {
            return new StorageCell(source);
        }

        @Override
        public StorageCell[] newArray(int size) {
            return new StorageCell[size];
        }
    };

    public StorageCell() {
        super();
        mResType = "SC";
    }

    /**
     * No tag is set here; everything is read by PeerUnitRes(Parcel).
     */
    protected StorageCell(Parcel in) {
        super(in);
    }
}
