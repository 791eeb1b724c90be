/*
 * Parcelable holder for a resource's name, description, enable and usable values, the last two
 * kept as raw ints rather than booleans. writeToParcel and the parcel constructor handle the four
 * fields in the same order, which must be kept in step.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class ResDesc implements Parcelable {
    public static final Creator<ResDesc> CREATOR = new Creator<ResDesc>() {
        @Override
        public ResDesc createFromParcel(Parcel source) {
            return new ResDesc(source);
        }

        @Override
        public ResDesc[] newArray(int size) {
            return new ResDesc[size];
        }
    };
    public String mName;
    public String mDesc;
    public int mEnable;
    public int mUsable;

    @Override
    public int describeContents() {
        return 0;
    }

    public ResDesc() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDesc);
        dest.writeInt(mEnable);
        dest.writeInt(mUsable);
    }

    protected ResDesc(Parcel in) {
        mName = in.readString();
        mDesc = in.readString();
        mEnable = in.readInt();
        mUsable = in.readInt();
    }
}
