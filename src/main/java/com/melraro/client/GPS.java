/*
 * Peer-unit resource tagged "GPS": the no-argument constructor sets the tag, while CREATOR and the
 * Parcel constructor rebuild an instance through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "GPS" of a peer unit: a GPS receiver.
 */
public class GPS extends PeerUnitRes {
    public static final Parcelable.Creator<GPS> CREATOR = new Creator<GPS>() {
        @Override
        public GPS createFromParcel(Parcel source) {
            return new GPS(source);
        }

        @Override
        public GPS[] newArray(int size) {
            return new GPS[size];
        }
    };

    public GPS() {
        super();
        mResType = "GPS";
    }

    protected GPS(Parcel in) {
        super(in);
    }
}
