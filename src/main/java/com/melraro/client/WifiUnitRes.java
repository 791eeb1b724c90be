/*
 * A PeerUnitRes whose type is set to "WIFI" when it is built directly, with a Parcelable creator
 * that rebuilds it from a parcel through the superclass.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "WIFI" of a peer unit: a Wi-Fi resource.
 */
public class WifiUnitRes extends PeerUnitRes {
    public static final Parcelable.Creator<WifiUnitRes> CREATOR = new Creator<WifiUnitRes>() {
        @Override
        public WifiUnitRes createFromParcel(Parcel source) {
            return new WifiUnitRes(source);
        }

        @Override
        public WifiUnitRes[] newArray(int size) {
            return new WifiUnitRes[size];
        }
    };

    public WifiUnitRes() {
        super();
        // Set after super() so that it replaces whatever value the superclass constructor left.
        mResType = "WIFI";
    }

    protected WifiUnitRes(Parcel in) {
        // The type is not reassigned here, so it keeps whatever super(in) sets.
        super(in);
    }
}
