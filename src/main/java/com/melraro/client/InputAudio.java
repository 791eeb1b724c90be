/*
 * Peer-unit resource tagged "IA": the no-argument constructor sets the tag, and CREATOR with the
 * Parcel constructor lets Android rebuild instances from a Parcel through PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource of type "IA" of a peer unit: an input audio (microphone) channel.
 */
public class InputAudio extends PeerUnitRes {
    public static final Parcelable.Creator<InputAudio> CREATOR = new Creator<InputAudio>() {
        @Override
        public InputAudio createFromParcel(Parcel source) {
            return new InputAudio(source);
        }

        @Override
        public InputAudio[] newArray(int size) {
            return new InputAudio[size];
        }
    };

    public InputAudio() {
        super();
        mResType = "IA";
    }

    /**
     * No tag is set here; everything is read by PeerUnitRes(Parcel).
     */
    protected InputAudio(Parcel in) {
        super(in);
    }
}
