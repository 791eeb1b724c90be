/*
 * Peer-unit resource tagged "IV": the no-argument constructor sets the tag, and CREATOR with the
 * Parcel constructor lets Android rebuild instances from a Parcel through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "IV" of a peer unit: an input video (camera) channel.
 */
public class InputVideo extends PeerUnitRes {
    public static final Parcelable.Creator<InputVideo> CREATOR = new Creator<InputVideo>() {
        @Override
        public InputVideo createFromParcel(Parcel source) {
            return new InputVideo(source);
        }

        @Override
        public InputVideo[] newArray(int size) {
            return new InputVideo[size];
        }
    };

    public InputVideo() {
        super();
        mResType = "IV";
    }

    /**
     * No tag is set here; everything is read by PeerUnitRes(Parcel).
     */
    protected InputVideo(Parcel in) {
        super(in);
    }
}
