/*
 * Peer-unit resource tagged "OA": the no-argument constructor sets the tag, and CREATOR with the
 * Parcel constructor lets Android rebuild instances from a Parcel through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "OA" of a peer unit: an output audio (speaker) channel, the talk target.
 */
public class OutputAudio extends PeerUnitRes {
    public static final Parcelable.Creator<OutputAudio> CREATOR = new Creator<OutputAudio>() {
        @Override
        public OutputAudio createFromParcel(Parcel source) {
            return new OutputAudio(source);
        }

        @Override
        public OutputAudio[] newArray(int size) {
            return new OutputAudio[size];
        }
    };

    public OutputAudio() {
        super();
        mResType = "OA";
    }

    /**
     * No tag is set here; everything is read by PeerUnitRes(Parcel).
     */
    protected OutputAudio(Parcel in) {
        super(in);
    }
}
