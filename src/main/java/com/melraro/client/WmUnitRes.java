/*
 * A PeerUnitRes whose type is set to "WM" when it is built directly, with a Parcelable creator
 * that rebuilds it from a parcel through the superclass.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "WM" of a peer unit: a WM resource.
 */
public class WmUnitRes extends PeerUnitRes {
    public static final Parcelable.Creator<WmUnitRes> CREATOR = new Creator<WmUnitRes>() {
        @Override
        public WmUnitRes createFromParcel(Parcel source) {
            return new WmUnitRes(source);
        }

        @Override
        public WmUnitRes[] newArray(int size) {
            return new WmUnitRes[size];
        }
    };

    public WmUnitRes() {
        super();
        // Set after super() so that it replaces whatever value the superclass constructor left.
        mResType = "WM";
    }

    protected WmUnitRes(Parcel in) {
        // The type is not reassigned here, so it keeps whatever super(in) sets.
        super(in);
    }
}
