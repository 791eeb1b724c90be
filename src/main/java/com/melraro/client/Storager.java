/*
 * Peer-unit resource tagged "SG": the no-argument constructor sets the tag, and CREATOR with the
 * Parcel constructor let Android rebuild instances from a Parcel through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "SG" of a peer unit: the unit's own storage (front-end records).
 */
public class Storager extends PeerUnitRes {
    public static final Parcelable.Creator<Storager> CREATOR = new Creator<Storager>() {
        @Override
        public Storager createFromParcel(Parcel source) {
            return new Storager(source);
        }

        @Override
        public Storager[] newArray(int size) {
            return new Storager[size];
        }
    };

    public Storager() {
        super();
        mResType = "SG";
    }

    /**
     * No tag is set here; everything is read by PeerUnitRes(Parcel).
     */
    protected Storager(Parcel in) {
        super(in);
    }
}
