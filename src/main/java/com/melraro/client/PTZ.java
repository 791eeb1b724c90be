/*
 * Peer-unit resource tagged "PTZ": the no-argument constructor sets the tag, and CREATOR with the
 * Parcel constructor rebuild instances from a Parcel through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "PTZ" of a peer unit: a pan-tilt-zoom head.
 */
public class PTZ extends PeerUnitRes {
    public static final Parcelable.Creator<PTZ> CREATOR = new Creator<PTZ>() {
        @Override
        public PTZ createFromParcel(Parcel source) {
            return new PTZ(source);
        }

        @Override
        public PTZ[] newArray(int size) {
            return new PTZ[size];
        }
    };

    public PTZ() {
        super();
        mResType = "PTZ";
    }

    protected PTZ(Parcel in) {
        super(in);
    }
}
